package unnamed;

/**
 * The engine's current selection and highlight, which Game clears (-1) while a level loads.
 */
public final class EngineCore {

    public static int selection = -1;
    public static int highlight = -1;

    public static void setSelection(int index) {
        selection = index;
    }

    public static void setHighlight(int index) {
        highlight = index;
    }
}
