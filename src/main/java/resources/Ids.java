/*
 * Names the view ids that the activities look up; each takes its number from ResourceIdTable,
 * and res/values/public.xml pins the same name to that number.
 */
package resources;

/**
 * Holds each id in a public static field that is not final, so it is read from ResourceIdTable
 * when this class initializes and looked up at run time instead of being inlined into callers; for
 * the same reason none of them can serve as a switch case label.
 */
public abstract class Ids {

    public static int title_text = ResourceIdTable.ID_7F050029;
    public static int subtitle_text = ResourceIdTable.ID_7F05002A;
    public static int message_text = ResourceIdTable.ID_7F05002B;
    public static int state_badge = ResourceIdTable.ID_7F05002C;
    public static int state_icon = ResourceIdTable.ID_7F05002D;
    public static int state_label = ResourceIdTable.ID_7F05002E;
    public static int check_progress = ResourceIdTable.ID_7F05002F;
    public static int review_apps_panel = ResourceIdTable.ID_7F050030;
    public static int review_apps_list = ResourceIdTable.ID_7F050031;
    public static int install_summary = ResourceIdTable.ID_7F050032;
    public static int footer_title = ResourceIdTable.ID_7F050033;
    public static int footer_body = ResourceIdTable.ID_7F050034;
    public static int check_button = ResourceIdTable.ID_7F050035;
    public static int install_button = ResourceIdTable.ID_7F050036;
    public static int uninstall_button = ResourceIdTable.ID_7F050037;
    public static int browser_setup_button = ResourceIdTable.ID_7F050038;
    /**
     * BrowserSetupActivity's onCreate looks up this id and the next two; if the browser setup
     * layout has no view with one of them, findViewById returns null there.
     */
    public static int browser_list = ResourceIdTable.ID_7F050039;
    public static int browser_status = ResourceIdTable.ID_7F05003A;
    public static int share_button = ResourceIdTable.ID_7F05003B;
}
