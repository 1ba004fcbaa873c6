/*
 * Static helpers for the app's storage on the SD card: reading and writing JSON and text files,
 * creating folder chains, copying, moving and deleting files and folder trees, turning files and
 * images into Base64 and back, and asking the media scanner to index saved pictures.
 * moveToRecycle, moveJobsToRoot and moveTimeSheetsToRoot copy with copyFileOrDirectory and then
 * remove the source with deleteRecursive, skipping the delete when the copy throws. Folder
 * locations come from SdCardFilePaths. Many methods catch every Throwable and only log it, so
 * callers get an empty or default result, while moveToPath, moveJobsToRoot, moveTimeSheetsToRoot
 * and the File-based copy methods pass failures on.
 */
package com.lanmedex.sdp.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil {

    /**
     * Joins path and fileName with no separator, so path must end in one; never returns null,
     * falling back to an empty JSONArray when the file is missing or holds neither a JSON array
     * nor a JSON object.
     */
    public static JSONArray readJsonFile(String path, String fileName)
    {
        String jsonString="";
        JSONArray jsonList = new JSONArray();

        try {
            if(createDirectoriesInSDCard(path))
            {
                File file = new File(path+fileName);
                try {
                    InputStream is = new FileInputStream(file);
                    byte[] buffer = new byte[1024];
                    // available() only sizes the initial buffer; the loop reads until no more data
                    // comes, and the bytes become text in the platform default charset.
                    ByteArrayOutputStream bao = new ByteArrayOutputStream(is.available());
                    int bytesRead;
                    while((bytesRead = is.read(buffer)) > 0)
                    {
                        bao.write(buffer, 0, bytesRead);
                    }
                    jsonString = bao.toString();

                    jsonList = new JSONArray(jsonString);
                } catch (Exception e)  {
                    e.printStackTrace();
                    Log.e("Exception","JSON \t"+e.getMessage());
                    // The content may be a single JSON object instead of an array
                    try {
                        // Example: content {"a":1} yields the array [{"a":1}], so callers can
                        // still read element 0.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        jsonList = new JSONArray();
                        jsonList.put(jsonObject);
                    } catch (Exception e2)  {
                        Log.e("Exception","JSON \t"+e2.getMessage());
                        jsonList = new JSONArray();
                    }
                }
            }
            else
            {
                try {
                    jsonList = new JSONArray();
                } catch (Exception e)  {
                    e.printStackTrace();
                    jsonList = new JSONArray();
                }
            }

        }catch (Throwable th){
            th.printStackTrace();
            jsonList = new JSONArray();
        }

        return jsonList;
    }

    /**
     * Replaces the file's contents (append is false) with the string's bytes in the default
     * charset; failures are only logged.
     */
    public static void writeJsonFile(String jsonString, String path)
    {
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(jsonString.getBytes());
            fos.close();
        }
        catch (Throwable t) {
            Log.e("Exception", "File write failed: " + t.toString());
        }
    }

    /**
     * Unlike writeJsonFile this appends, so repeated calls grow the file; failures are only
     * logged.
     */
    public static void writeTextFile(String data, String path)
    {
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write(data.getBytes());
            fos.close();
        }
        catch (Throwable t) {
            Log.e("Exception", "File write failed: " + t.toString());
        }
    }

    /**
     * Creates each missing folder of the path one level at a time with mkdir, keeping a leading
     * slash for absolute paths; e.g. "/sdcard/app//data" creates /sdcard/, /sdcard/app/ and
     * /sdcard/app/data/ in that order. Returns true whatever mkdir reports.
     */
    public static boolean createDirectoriesInSDCard(String paths) {
        paths = paths.replace("//", "/");
        String folderHierarchy = paths.startsWith("/") ? "/" : "";
        String[] folderHierarchyArr = paths.split("/");
        for (int i = 0; i < folderHierarchyArr.length; i++) {
            // Blank segments, from a leading or trailing slash or leftover doubled slashes, are
            // skipped.
            if (folderHierarchyArr[i].trim().compareTo("") != 0) {
                folderHierarchy += folderHierarchyArr[i] + "/";

                File f = new File(folderHierarchy + "/");
                if (!f.exists()) {
                    f.mkdir();
                }
            }
        }

        return true;
    }

    /**
     * Children are removed before their folder because File.delete fails on a non-empty directory;
     * any exception is printed and ends the remaining deletions of that call.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }catch (Throwable th){
            th.printStackTrace();
        }
    }

    /**
     * Copies oldPath into a timestamped recycle folder, then deletes the original; if the copy
     * throws, the original stays. Example: oldPath ".../Job1", recyclePath "Job1" and timestamp
     * 1000 put the copy at SD_CARD_RECYCLE_PATH + "Job1_1000/Job1", since copyFileOrDirectory adds
     * the source's own name.
     */
    public static void moveToRecycle(String oldPath, String recyclePath) {

        // The Recycle_Bin folder is created even when oldPath does not exist.
        File dir = new File(SdCardFilePaths.SD_CARD_PATH+"Recycle_Bin");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try{
            Log.d("REMOVE_FILES", "moveToRecycle: ");
            File file = new File(oldPath);
            if(file.exists()){
                Log.d("REMOVE_FILES", "moveToRecycle: Source Found");
                String oldTimStamp= (getTimeStamp())+"";
                copyFileOrDirectory(oldPath, SdCardFilePaths.SD_CARD_RECYCLE_PATH + recyclePath + "_" + oldTimStamp);
                Thread.sleep(100);
                deleteRecursive(new File(oldPath));
            }
        }catch (Throwable th){
            th.printStackTrace();
        }
    }
    /**
     * Seconds since the epoch, appended to recycled folder names.
     */
    private static long getTimeStamp(){
        long seconds=0;
        try {
            seconds=System.currentTimeMillis() / 1000;
        }catch (Throwable th){
            seconds=0;
        }
        return seconds;
    }
    /**
     * Copies only: the source ends up at destination/<source name> and stays in place; failures
     * are printed and rethrown.
     */
    public static void moveToPath(String source, String destination) throws Throwable {

        File dir = new File(destination);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try{
            File file = new File(source);
            if(file.exists()){
                copyFileOrDirectory(source, destination + "/");
                Thread.sleep(100);
            }
        }catch (Throwable th){
            th.printStackTrace();
            throw th;
        }
    }

    /**
     * Copies the job's output folder from inside its temp folder up to the SD card root, landing
     * at SD_CARD_PATH + output name, then deletes the whole temp folder; a failed copy throws
     * before the delete, so the temp data survives. SD_CARD_PATH is joined without a separator, so
     * it must end in one.
     */
    public static void moveJobsToRoot(String jobKey) throws Throwable{
        File dir = new File(SdCardFilePaths.SD_CARD_PATH+SdCardFilePaths.getFolderNameOutput(jobKey));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        copyFileOrDirectory(SdCardFilePaths.SD_CARD_PATH+SdCardFilePaths.getFolderNameOutputTemp(jobKey)+"/"+SdCardFilePaths.getFolderNameOutput(jobKey), SdCardFilePaths.SD_CARD_PATH);
        Thread.sleep(100);
        deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH+SdCardFilePaths.getFolderNameOutputTemp(jobKey)));
    }

    /**
     * Same steps as moveJobsToRoot, but the output folder is taken from the timesheet temp folder.
     */
    public static void moveTimeSheetsToRoot(String jobKey) throws Throwable{
        File dir = new File(SdCardFilePaths.SD_CARD_PATH+SdCardFilePaths.getFolderNameOutput(jobKey));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        copyFileOrDirectory(SdCardFilePaths.SD_CARD_PATH+SdCardFilePaths.getFolderNameOutputTimeSheetTemp(jobKey)+"/"+SdCardFilePaths.getFolderNameOutput(jobKey), SdCardFilePaths.SD_CARD_PATH);
        Thread.sleep(100);
        deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH+SdCardFilePaths.getFolderNameOutputTimeSheetTemp(jobKey)));
    }

    /**
     * Copies src into dstDir under src's own name, recursing so the tree is mirrored: copying
     * "/a/b" holding file x into "/c" calls itself with "/a/b/x" and "/c/b", which writes /c/b/x.
     * An empty source folder creates nothing at the destination, since only copyFile makes
     * folders.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) throws Throwable {

            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());
            if (src.isDirectory()) {

                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    String dst1 = dst.getPath();
                    copyFileOrDirectory(src1, dst1);
                }
            } else {
                copyFile(src, dst);
            }

    }

    /**
     * Creates missing parent folders, then overwrites any existing target by a channel transfer;
     * both channels are closed in finally even when the transfer throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws Throwable {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }

        }
    }

    /**
     * Renames the file to its absolute path plus the current millisecond count, then deletes the
     * renamed file; returns true only when both steps succeed, so a failed rename gives false.
     */
    public static boolean renameDeleteFile(File file) {

        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        boolean renamed = file.renameTo(to);
        boolean deleted = to.delete();

        boolean secureDelete = renamed && deleted;
        Log.e("SecureAction", "Deleting " + file + " delete(): " + secureDelete);

        return secureDelete;
    }

    /**
     * Unlike the File overload, destination names the target file itself rather than a folder, and
     * errors are swallowed.
     */
    public static void copyFile(String source, String destination){
        File sourceFile=new File(source);
        File destinationFile=new File(destination);
        try {
            FileUtils.copyFile(sourceFile, destinationFile);
        }catch (Throwable th){
            th.printStackTrace();
        }
    }

    /**
     * Returns false for a missing path and also when the check throws.
     */
    public static boolean isFileExist(String attachPath){
        boolean isExist=false;
        try{
            if(new File(attachPath).exists()){
                isExist=true;
            }
        }catch (Throwable th){
            Log.i("Exception_In_IsFileExist", th.getMessage());
        }
        return isExist;
    }

    /**
     * Streams the file through a Base64 encoder in 10 KB chunks; returns an empty string for a
     * missing file or on any error, and the Base64.DEFAULT output contains line breaks.
     */
    public static String getFileBase64(String path){
        String fileEncodedBase64 = "";
        File file = new File(path);
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file.getAbsolutePath());
                byte[] buffer = new byte[10240];
                int bytesRead;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output64.write(buffer, 0, bytesRead);
                }
                // Closing flushes the last partial group and its padding into output, so it must
                // come before output is read.
                output64.close();
                fileEncodedBase64 = output.toString();
            }catch (Throwable th){
                Log.e("Exception in Converting File into Base64 ",th.getMessage());
                th.printStackTrace();
            }
        }
        return fileEncodedBase64;
    }

    /**
     * Re-encodes the image as PNG instead of returning the file's own bytes; a missing file gives
     * an empty string, and so does an undecodable one, because decodeFile then returns null and
     * encodeToBase64 fails on it.
     */
    public static String getImageFromPath(String imagepath) {
        Bitmap bm;

        try{
            File imgFile = new  File(imagepath);
            if(imgFile.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bm = BitmapFactory.decodeFile(imagepath, options );

                // Line breaks inserted by Base64.DEFAULT are stripped so the result is one line.
                return encodeToBase64(bm, Bitmap.CompressFormat.PNG, 100).replace("\n","").replace("\r","").trim();
            }
        }catch (Throwable th){
            return "";
        }

        return "";

    }

    /**
     * The image must not be null; for PNG the quality argument has no effect on Android.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) throws Throwable
    {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            image.compress(compressFormat, quality, byteArrayOS);
            return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Decodes Base64 image text and saves it as imageName.png in the job's output folder plus
     * image_folder_name, creating that folder first if needed. indexOf returns -1 without a comma,
     * so +1 gives 0 and the whole string is decoded; with a data URI prefix only the text after
     * the first comma is. Failures are logged and the stream is closed in finally.
     */
    public static void saveImageToDevice(String imageName, String image_folder_name, String base64, String jobKey){
        FileOutputStream out = null;
        try {
            File fileFolder = new File(SdCardFilePaths.getFolderPathOutput(jobKey) + image_folder_name);
            if(!fileFolder.exists()){
                createDirectoriesInSDCard(SdCardFilePaths.getFolderPathOutput(jobKey) + image_folder_name);
            }
            // Skip a data URI prefix such as "data:image/png;base64,"
            byte[] decodedString = Base64.decode(base64.substring(base64.indexOf(",") + 1), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            File file = new File(fileFolder, imageName + ".png");
            out = new FileOutputStream(file);

            decodedByte.compress(Bitmap.CompressFormat.PNG, 100, out);

        }catch(Throwable th){
            th.printStackTrace();
            Log.e("Exception in ENCODE", th.getMessage());
        }finally {
            try{
                if(out!=null)
                    out.close();
            } catch(Throwable th){
                th.printStackTrace();
            }
        }
    }


    /**
     * Copies the picture into the public Pictures folder under image_folder_name, asks the media
     * scanner to index it, then deletes the original; because moveToPath rethrows, a failed copy
     * skips both the scan and the delete.
     */
    public static void saveActualResolutionImage(Context context, String oldPath, String image_folder_name){
        try {
            String newPath = SdCardFilePaths.DEFAULT_ANDROID_PICTURES_DIRECTORY+"/"+image_folder_name;
            moveToPath(oldPath, newPath);
            scanNewCapturedImageForGallery(context, newPath, new File(oldPath).getName());
            deleteRecursive(new File(oldPath));
        }catch (Throwable th){
            th.printStackTrace();
        }
    }

    /**
     * Scans the folder itself, with ACTION_MEDIA_SCANNER_SCAN_FILE from KitKat on and
     * ACTION_MEDIA_MOUNTED before it, then always scans the single saved file at path/fileName.
     */
    public static void scanNewCapturedImageForGallery(Context context, String path, String fileName){
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(path));
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
            }
            else
            {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path+"/"+fileName))));
        }catch (Throwable th){
            th.printStackTrace();
        }
    }
}
