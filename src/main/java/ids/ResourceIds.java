/*
 * Holds one mutable static int resource ID for other code to read.
 */
package ids;

public abstract class ResourceIds {

    public static int ID_7F080000 = 2131230720;
}
