package ge.androidgames.nfcpassportreader;

/**
 * One entry of the language spinner: its name and its flag.
 */
public class CustomItem {

    private final String spinnerItemName;
    private final int spinnerItemImage;

    public CustomItem(String spinnerItemName, int spinnerItemImage) {
        this.spinnerItemName = spinnerItemName;
        this.spinnerItemImage = spinnerItemImage;
    }

    public String getSpinnerItemName() {
        return spinnerItemName;
    }

    public int getSpinnerItemImage() {
        return spinnerItemImage;
    }
}
