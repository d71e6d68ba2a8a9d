/*
 * Stand-in for the read result of the serial-port device library (android_serialport_api),
 * under the name the SDK uses for it: a holds the bytes read, b their count.
 */
package android_serialport_api;

public class a {
    public byte[] a;
    public int b;
}
