/*
 * Stand-in de l'imprimante (périphérique), pour essais et tests uniquement : « Imprimante
 * virtuelle » accepte les travaux Pageable/Printable et écrit chaque page imprimée en PNG dans
 * le dossier virtualprinter.dir (défaut virtual-printer/) : job<N>-copie<c>-page<p>.png (N unique), au
 * format du papier demandé (A4/A3, paysage), en niveaux de gris si MONOCHROME.
 */
package stubs.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.Sides;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class VirtualPrinter implements PrintService {

    public static final String NAME = "Imprimante virtuelle";
    private static final AtomicLong JOBS = new AtomicLong(System.currentTimeMillis());
    private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};

    public static File outputDir() {
        return new File(System.getProperty("virtualprinter.dir", "virtual-printer"));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public DocPrintJob createPrintJob() {
        PrintService service = this;
        return new DocPrintJob() {
            @Override public PrintService getPrintService() { return service; }
            // Returns null for the job attributes and ignores every listener, so no PrintJobEvent
            // is ever delivered, unlike a platform job, which reports events to its listeners.
            @Override public PrintJobAttributeSet getAttributes() { return null; }
            @Override public void addPrintJobListener(PrintJobListener listener) { }
            @Override public void removePrintJobListener(PrintJobListener listener) { }
            @Override public void addPrintJobAttributeListener(javax.print.event.PrintJobAttributeListener l, PrintJobAttributeSet a) { }
            @Override public void removePrintJobAttributeListener(javax.print.event.PrintJobAttributeListener l) { }
            @Override public void print(Doc doc, PrintRequestAttributeSet attrs) throws PrintException {
                try {
                    Object data = doc.getPrintData();
                    if (data instanceof Printable printable) {
                        // A bare Printable is wrapped in a one-page Book with a default
                        // PageFormat, so only page index 0 is rendered, whereas a platform job
                        // asks the Printable for pages until NO_SUCH_PAGE.
                        printPages(new java.awt.print.Book() {{ append(printable, new PageFormat()); }}, attrs);
                    } else {
                        printPages((Pageable) data, attrs);
                    }
                } catch (Exception e) {
                    throw new PrintException(e);
                }
            }
        };
    }

    private static void printPages(Pageable pageable, PrintRequestAttributeSet attrs) throws Exception {
        long job = JOBS.incrementAndGet();
        Copies copies = (Copies) attrs.get(Copies.class);
        PageRanges ranges = (PageRanges) attrs.get(PageRanges.class);
        Object media = attrs.get(Media.class);
        MediaSize size = MediaSize.getMediaSizeForName(
                media instanceof MediaSizeName ? (MediaSizeName) media : MediaSizeName.ISO_A4);
        int w = Math.round(size.getX(MediaSize.INCH) * 72);
        int h = Math.round(size.getY(MediaSize.INCH) * 72);
        if (OrientationRequested.LANDSCAPE.equals(attrs.get(OrientationRequested.class))) {
            int t = w; w = h; h = t;
        }
        boolean mono = Chromaticity.MONOCHROME.equals(attrs.get(Chromaticity.class));
        File dir = outputDir();
        dir.mkdirs();
        for (int c = 1; c <= (copies != null ? copies.getValue() : 1); c++) {
            int pages = pageable.getNumberOfPages();
            for (int p = 0; pages == Pageable.UNKNOWN_NUMBER_OF_PAGES || p < pages; p++) {
                BufferedImage img = new BufferedImage(w, h, mono ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, w, h);
                int printed = pageable.getPrintable(p).print(g, pageable.getPageFormat(p), p);
                g.dispose();
                if (printed == Printable.NO_SUCH_PAGE) {
                    break;
                }
                if (ranges != null && !ranges.contains(p + 1)) {
                    continue;
                }
                ImageIO.write(img, "png", new File(dir, "job" + job + "-copie" + c + "-page" + (p + 1) + ".png"));
            }
        }
    }

    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) { }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) { }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet();
    }

    @Override
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        // Gives null for every category, whereas a platform service reports attributes such as its
        // PrinterName.
        return null;
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return Arrays.asList(FLAVORS).contains(flavor);
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[]{Copies.class, PageRanges.class, Media.class, OrientationRequested.class, Sides.class, Chromaticity.class};
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return Arrays.asList(getSupportedAttributeCategories()).contains(category);
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        if (category == Media.class) return MediaSizeName.ISO_A4;
        if (category == OrientationRequested.class) return OrientationRequested.PORTRAIT;
        if (category == Sides.class) return Sides.ONE_SIDED;
        if (category == Chromaticity.class) return Chromaticity.COLOR;
        if (category == Copies.class) return new Copies(1);
        return null;
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        if (category == Media.class) return new Media[]{MediaSizeName.ISO_A4, MediaSizeName.ISO_A3};
        if (category == OrientationRequested.class) return new OrientationRequested[]{OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE};
        // DUPLEX is offered, but printPages never reads Sides, so every page still goes to its own
        // image.
        if (category == Sides.class) return new Sides[]{Sides.ONE_SIDED, Sides.DUPLEX};
        if (category == Chromaticity.class) return new Chromaticity[]{Chromaticity.MONOCHROME, Chromaticity.COLOR};
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        // Only the category is checked, so any value in a listed category counts as supported, not
        // just those from getSupportedAttributeValues.
        return isAttributeCategorySupported(attrval.getCategory());
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }
}
