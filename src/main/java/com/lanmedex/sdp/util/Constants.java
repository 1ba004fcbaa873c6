/*
 * Holds the app's shared constant values: status codes, form prefixes, locale codes, time spans in
 * milliseconds, log storage paths, and the action and extra strings that BroadcastUtils sends and
 * its receivers match on. The nested classes group them by use. Storage builds its log paths on
 * top of SdCardFilePaths.SD_CARD_PATH.
 */
package com.lanmedex.sdp.util;

import java.io.File;

public class Constants {

    public enum UserDomain {
        KMC, KAL
    }

    public Constants() {

    }

    public static final class ConnectionStatus {
        public static final String ONLINE = "Online";
        public static final String OFFLINE = "Offline";

    }

    /**
     * Status ids are numeric strings, so they are compared with equals, and sorting them as text
     * puts "10" before "2".
     */
    public static final class StatusID {
        public static final String UNASSIGNED = "1";
        public static final String ASSIGNED = "2";
        public static final String DELETED = "3";
        public static final String FOR_REVIEW = "4";
        public static final String NO_REPORT_REQUIRED = "5";
        public static final String DRAFT = "6";
        public static final String FINALISED = "7";
        public static final String ADHOC_FOR_REVIEW = "8";
        public static final String ADHOC_DRAFT = "9";
        public static final String RETURNED = "10";
        public static final String FOR_ESTIMATION = "11";
        public static final String FOR_CSSR_FOLLOW_UP = "12";
        public static final String FOR_RENTAL_REVIEW = "13";
    }

    /**
     * Two-letter codes, one for each form type.
     */
    public static final class FormsPrefix {
        public static final String RENTAL_DELIVERY = "RD";
        public static final String RENTAL_RECEIVING = "RR";
        public static final String DOZER_TRACK_CHECKS = "DC";
        public static final String JSEA = "JS";
        public static final String FINAL_INSPECTION = "FI";
        public static final String PM_CHECKS = "PM";
        public static final String TIME_SHEET = "TS";
        public static final String NEW_MACHINE = "NM";
        public static final String TAKE_FIVE = "TF";
        public static final String CONDITION_REPORT = "CR";
        public static final String WARRANTY = "WT";
    }

    public static final class QueryString {
        public static final String LANGUAGE_PARAMETER = "language";

    }

    public static final class Sync {

        public static final String LOG_DOWNLOADING_CANCELED_TAG = "user canceled downloading";

    }

    public static final class Core {
        public static final String SYNC_LOG = "SyncLog";
        public static final String DETAILED_SYNC_LOG = "DetailedSyncLog";
        public static final String LOGS = "Logs";

        public Core() {

        }
    }

    public static final class Storage {

        /**
         * With '/' as separator these give "Logs/" and "DetailedSyncLog/", so
         * LOCATION_FILE_SYNC_LOG is SD_CARD_PATH followed by "Logs/SyncLog.txt".
         */
        public static final String DIRECTORY_LOGS = Core.LOGS + File.separator;
        public static final String DIRECTORY_DETAILED_SYNC_LOGS = Core.DETAILED_SYNC_LOG + File.separator;
        public static final String FILE_SYNC_LOG = Core.SYNC_LOG + ".txt";
        public static final String LOCATION_FILE_SYNC_LOG = SdCardFilePaths.SD_CARD_PATH + DIRECTORY_LOGS + FILE_SYNC_LOG;

        public Storage() {

        }

        /**
         * Each getter concatenates on every call, and the folder paths end in a separator.
         */
        public static String getFolderPathLogs() {
            return SdCardFilePaths.SD_CARD_PATH + DIRECTORY_LOGS;
        }

        public static String getFolderPathDetailedSyncLogs() {
            return SdCardFilePaths.SD_CARD_PATH + DIRECTORY_LOGS + DIRECTORY_DETAILED_SYNC_LOGS;
        }

        /**
         * prefix becomes the file name, so "abc" gives SD_CARD_PATH +
         * "Logs/DetailedSyncLog/abc.txt".
         */
        public static String getFilePathDetailedLogs(String prefix) {
            return SdCardFilePaths.SD_CARD_PATH + DIRECTORY_LOGS + DIRECTORY_DETAILED_SYNC_LOGS + prefix + ".txt";
        }
    }

    public static final class Configurations {


        public static final String DEFAULT_LOCALE = "en";
        /**
         * English is the default locale, and both constants hold "en".
         */
        public static final String ENGLISH_LOCALE = DEFAULT_LOCALE;
        public static final String FRENCH_LOCALE = "fr";
        public static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000.
         */
        public static final long LAST_TWENTYFOUR_HOURS_MILISECONDS = 86400000;
        /**
         * Eighteen days: 86,400,000 × 18 = 1,555,200,000 ms.
         */
        public static final long LAST_EIGHTEEN_DAYS_MILISECONDS = LAST_TWENTYFOUR_HOURS_MILISECONDS * 18;
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, worked out in int and widened to long.
         */
        public static final long SYNC_INTERVAL = 30 * 60 * 1000;
        public static final String SYNC_INTERVAL_START = "16:00:00";
        /**
         * The end (8:00) falls earlier in the day than the start (16:00).
         */
        public static final String SYNC_INTERVAL_END = "8:00:00";
        /**
         * HH reads the hour on a 24-hour clock, from 0 to 23.
         */
        public static final String SYNC_INTERVAL_START_END_FORMAT = "HH:mm:ss";
        /**
         * 14 × 3,600,000 = 50,400,000.
         */
        public static final long LAST_FOURTEEN_HOURS_MILISECONDS = 50400000;

        public Configurations() {

        }
    }

    /**
     * Action and extra names shared by senders and receivers; an intent filter or extra lookup
     * matches only the exact string.
     */
    public static final class BroadCasts {
        public static final String ACTION_SYNC_SHOW_INFO_DIALOG = "action_sync_show_info_dialog";
        public static final String ACTION_SYNC_SHOW_CANCELABLE_PROGRESS_DIALOG = "action_sync_show_cancelable_progress_dialog";
        public static final String ACTION_SYNC_SHOW_PROGRESS_DIALOG = "action_sync_show_progress_dialog";
        /**
         * The string says error_dialog while the constant names the custom dialog action, and
         * receivers match the string.
         */
        public static final String ACTION_SYNC_SHOW_CUSTOM_DIALOG = "action_sync_show_error_dialog";
        public static final String ACTION_SYNC_UPDATE_PROGRESS_DIALOG = "action_sync_update_progress_dialog";
        public static final String ACTION_SYNC_UPDATE_SECONDARY_PROGRESS = "action_sync_update_secondary_progress";
        public static final String ACTION_SYNC_UPDATE_DIALOG_MESSAGE = "action_sync_update_dialog_message";
        public static final String ACTION_SYNC_ERROR_OCCURRED = "action_sync_error_occurred";
        public static final String ACTION_SYNC_DISMISS_PROGRESS_DIALOG = "action_sync_dismiss_progress_dialog";
        /**
         * SyncJobService listens for this action to end its job.
         */
        public static final String ACTION_SYNC_COMPLETED = "action_sync_completed";
        public static final String ACTION_SYNC_TIME_OCCURRED = "action_sync_time_occurred";
        public static final String ACTION_RELOAD_DASHBOARD_WEB_VIEW = "action_reload_dashboard_web_view";
        public static final String ACTION_DASHBOARD_WEB_VIEW_LOAD_URL = "action_dashboard_web_view_load_url";
        public static final String ACTION_ASSETS_ZIP_EXTRACTED = "action_assets_zip_extracted";
        public static final String EXTRA_TITLE = "extra_title";
        public static final String EXTRA_MESSAGE = "extra_message";
        public static final String EXTRA_LOG_MESSAGE = "extra_log_message";
        public static final String EXTRA_MAX_PROGRESS = "extra_max_progress";
        public static final String EXTRA_PROGRESS = "extra_progress";
        public static final String EXTRA_SECONDARY_PROGRESS = "extra_secondary_progress";
        /**
         * Its value is extra_sync_resources, not a form of the constant's name.
         */
        public static final String EXTRA_SYNC_TYPE = "extra_sync_resources";
        /**
         * Same string as EXTRA_SYNC_USER_INFO, so the two constants name one Intent extra, and a
         * value put under either replaces the other.
         */
        public static final String EXTRA_SYNC_SELECTED_BRANCHELIST = "extra_sync_user_info";
        public static final String EXTRA_IS_CANCELABLE = "extra_is_cancelable";
        public static final String EXTRA_IS_USER_INITIATED_SYNC = "extra_is_user_initiated_sync";
        public static final String EXTRA_SYNC_USER_INFO = "extra_sync_user_info";
        /**
         * Sent as a String by sendProgressUpdateBroadcast, not as an int.
         */
        public static final String EXTRA_JOB_ID = "extra_job_id";
        public static final String EXTRA_URL = "extra_url";
        public static final String EXTRA_DRAWABLE_TYPE = "extra_drawable_type";
        /**
         * BroadcastUtils puts its exceptionType arguments under this key.
         */
        public static final String EXTRA_PROCESS_COUNT_STRING = "extra_process_count_string";
    }
}
