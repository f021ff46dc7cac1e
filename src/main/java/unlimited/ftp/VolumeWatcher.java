/*
 * A background thread that calls the cart's refreshVolumes, then sleeps about two seconds, for as
 * long as the cart's running flag stays true.
 */
package unlimited.ftp;

class VolumeWatcher extends Thread {
    private final UUploadCart cart;

    VolumeWatcher(UUploadCart uploadCart) {
        this.cart = uploadCart;
    }

    public void run() {
        while (cart.running) {
            cart.refreshVolumes();
            try {
                sleep(2000);
            } catch (Exception exception) {
            }
        }
    }
}
