/*
 * Names the layouts; each takes its number from ResourceIdPair, and res/values/public.xml pins the
 * same name to that number.
 */
package resources;

public abstract class Layouts {

    public static int activity_main = ResourceIdPair.ID_7F070000;
    public static int activity_browser_setup = ResourceIdPair.ID_7F070001;
}
