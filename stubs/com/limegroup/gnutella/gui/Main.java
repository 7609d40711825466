// Stand-in for SwapNut's main program, which this source does not hold.
package com.limegroup.gnutella.gui;

public class Main {

    public static void main(String args[]) {
        System.out.println("SwapNut started with arguments: " + String.join(" ", args));
    }
}
