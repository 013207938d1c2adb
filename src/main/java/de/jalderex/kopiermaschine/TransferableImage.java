/*
 * Wraps one Image so it can go on an AWT clipboard, offering it under the image flavor alone; the
 * tests use it to put a generated image on the system clipboard.
 */
package de.jalderex.kopiermaschine;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Offers an image to the clipboard under the image data flavor.
 */
public class TransferableImage implements Transferable {
	
	private final Image image;
	
	public TransferableImage(Image image) {
		this.image = image;
	}
	
	/**
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A new array on each call, so a caller that changes the returned array cannot change what
		// later calls return.
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}
	
	/**
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}
	
	/**
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Every flavor but imageFlavor ends here, so getTransferData and isDataFlavorSupported
		// always agree.
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// The same Image object given to the constructor is returned.
		return image;
	}

}
