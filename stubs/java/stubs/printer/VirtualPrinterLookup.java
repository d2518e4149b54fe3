/*
 * Stand-in de l'imprimante (périphérique), pour essais et tests uniquement : déclare une seule
 * imprimante virtuelle auprès de javax.print (META-INF/services/javax.print.PrintServiceLookup).
 */
package stubs.printer;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class VirtualPrinterLookup extends PrintServiceLookup {

    private static final PrintService PRINTER = new VirtualPrinter();

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || PRINTER.isDocFlavorSupported(flavor)
                ? new PrintService[]{PRINTER} : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[]{PRINTER};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        // Always this one virtual printer, whatever printers the host actually has.
        return PRINTER;
    }
}
