package com.lanmedex.sdp.Models;

/**
 * One photo of a dozer track check: the file name under the job's Images folder and the comment
 * and question it belongs to.
 */
public class ImageClass {
    public String FormId = "";
    public String JobID = "";
    public String ImageName = "";
    public String Image = "";
    public String CommentsID = "";
    public String QuestionID = "";
}
