/*
 * Stand-in for the phone's card-port power switch (the vendor hardware control behind the
 * built-in serial card port). There is no such hardware here: powering and enabling the port do
 * nothing, and the serial device is opened as it is.
 */
package cn.com.ralvivan.hardware;

public class CardPortController {

    private static final CardPortController instance = new CardPortController();

    public static CardPortController getInstance() {
        return instance;
    }

    public void powerOn() {
    }

    public void powerOff() {
    }

    public void enablePort() {
    }

    public void disablePort() {
    }
}
