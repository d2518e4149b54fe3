/*
 * Lists the local print services with their duplex, colour, paper-size and orientation support,
 * and prints documents. When the agent config is enabled, document bytes come from the document
 * client; otherwise they are read from a local path. Both sources pass through
 * documentCrypto.decrypt before printDocumentBytes runs. printDocumentBytes finds the printer by
 * name and builds one job attribute set from the DTO. PDFs then go to PDFPrinter, images to a
 * PrinterJob drawing an ImagePrintable, and any other content throws. The method returns a sheet
 * count derived from the page selection, duplex and copies.
 */
package com.calmera.smartprintagent.service;

import com.calmera.smartprintagent.config.AgentConfig;
import com.calmera.smartprintagent.crypto.DocumentCrypto;
import com.calmera.smartprintagent.dao.dto.ImpressionDTO;
import com.calmera.smartprintagent.dao.dto.ImprimanteDTO;
import com.calmera.smartprintagent.proxy.DocumentClient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.Sides;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;

@Service
public class ImprimanteService {
    private static final Logger logger = LoggerFactory.getLogger(ImprimanteService.class);

    private final AgentConfig agentConfig;
    private final DocumentClient documentClient;
    private final DocumentCrypto documentCrypto;

    public ImprimanteService(
            AgentConfig agentConfig,
            DocumentClient documentClient,
            DocumentCrypto documentCrypto
    ) {
        this.agentConfig = agentConfig;
        this.documentClient = documentClient;
        this.documentCrypto = documentCrypto;
    }

    /**
     * Returns an empty list when the agent is disabled. Each service becomes a DTO tagged with the
     * agent id. The capability lookups return Object, so every array is type-checked before it is
     * read.
     */
    public List<ImprimanteDTO> getAllSystemImprimantes() {
        if(! agentConfig.getEnabled()){
            logger.info("[SERVER] Impossible d'acceder aux imprimantes directement. ");
            return List.of();
        }

        List<ImprimanteDTO> printers = new ArrayList<>();
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

        for (PrintService ps : services) {
            ImprimanteDTO imprimanteDTO = new ImprimanteDTO(agentConfig.getId(), ps.getName());

            // duplex
            Object sides = ps.getSupportedAttributeValues(Sides.class, null, null);
            // The flag is set to FALSE before scanning, so a reported list with no two-sided value
            // still counts as known (non-null) for the filter below.
            if (sides instanceof Sides[]) {
                imprimanteDTO.setSupportDuplex(Boolean.FALSE);
                for (Sides s : (Sides[]) sides) {
                    if (s == Sides.DUPLEX
                            || s == Sides.TWO_SIDED_LONG_EDGE
                            || s == Sides.TWO_SIDED_SHORT_EDGE) {
                        imprimanteDTO.setSupportDuplex(Boolean.TRUE);
                        break;
                    }
                }
            }

            // couleur
            Object colors = ps.getSupportedAttributeValues(Chromaticity.class, null, null);
            if (colors instanceof Chromaticity[]) {
                imprimanteDTO.setSupportColor(Boolean.FALSE);
                for (Chromaticity c : (Chromaticity[]) colors) {
                    if (c == Chromaticity.COLOR) {
                        imprimanteDTO.setSupportColor(Boolean.TRUE);
                        break;
                    }
                }
            }

            // format papier
            Object media = ps.getSupportedAttributeValues(Media.class, null, null);
            if (media instanceof Media[]) {
                for (Media m : (Media[]) media) {
                    // Only MediaSizeName entries (paper sizes) are kept; other Media subtypes are
                    // skipped.
                    if (m instanceof MediaSizeName) {
                        imprimanteDTO.getSupportedMedia().add(m.toString());
                    }
                }
            }

            Object orientations = ps.getSupportedAttributeValues(OrientationRequested.class, null, null);
            if (orientations instanceof OrientationRequested[]) {
                for (OrientationRequested o : (OrientationRequested[]) orientations) {
                    imprimanteDTO.getSupportedOrientations().add(o.toString());
                }
            }

            // Printers whose duplex or colour support stayed unknown, because no array was
            // reported, are left out of the result.
            if (imprimanteDTO.getSupportDuplex() != null
                    && imprimanteDTO.getSupportColor() != null) {
                printers.add(imprimanteDTO);
            }
        }

        return printers;
    }


    /**
     * A null download body logs an error and returns without printing. The sheet count returned by
     * printDocumentBytes is not used here.
     */
    public void printFile(ImpressionDTO impressionDTO) throws Exception {
        byte[] documentBytes;
        if (agentConfig.getEnabled()) {
            HttpEntity<byte[]> res = documentClient.downloadDocument(impressionDTO.getDocumentId());
            if (res.getBody() == null) {
                logger.error("Document non telecharge: {}", impressionDTO.getDocumentId());
                return;
            }
            documentBytes = res.getBody();
        } else {
            String path = impressionDTO.getDocumentCheminAccess();
            // Word files are not printed directly: a PDF with the same base name is read instead,
            // so it has to exist beside the Word file or readAllBytes throws.
            if (isWordFile(path)) {
                path = pdfSibling(path);
            }
            documentBytes = Files.readAllBytes(Paths.get(path));
        }
        documentBytes = documentCrypto.decrypt(documentBytes);
        printDocumentBytes(documentBytes, impressionDTO);
    }

    /**
     * Imprime le contenu (PDF ou image) déjà téléchargé et déchiffré.
     * Retourne le nombre de feuilles imprimées (pages sélectionnées, recto/verso, x copies), au moins 1.
     */
    public int printDocumentBytes(byte[] documentBytes, ImpressionDTO impressionDTO) throws Exception {
        // The name match ignores case and the first match wins; no match throws a
        // RuntimeException.
        PrintService printer = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(ps -> ps.getName().equalsIgnoreCase(impressionDTO.getImprimanteName()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Imprimante non trouvee: " + impressionDTO.getImprimanteName()));

        PrintRequestAttributeSet jobAttrs = new HashPrintRequestAttributeSet();
        // Unrecognised or null values fall back to A4, portrait, one-sided and monochrome; French
        // and English spellings are both accepted for orientation and colour.
        jobAttrs.add("A3".equalsIgnoreCase(impressionDTO.getTypeFormat()) ? MediaSizeName.ISO_A3 : MediaSizeName.ISO_A4);
        jobAttrs.add("LANDSCAPE".equalsIgnoreCase(impressionDTO.getOrientation())
                || "PAYSAGE".equalsIgnoreCase(impressionDTO.getOrientation())
                ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
        jobAttrs.add(Boolean.TRUE.equals(impressionDTO.getRectoVerso()) ? Sides.DUPLEX : Sides.ONE_SIDED);
        jobAttrs.add("COULEUR".equalsIgnoreCase(impressionDTO.getModeCouleur())
                || "COLOR".equalsIgnoreCase(impressionDTO.getModeCouleur())
                ? Chromaticity.COLOR : Chromaticity.MONOCHROME);

        // A null, zero or negative copy count becomes 1; the same rule is applied again inside
        // PDFPrinter.
        int copies = (impressionDTO.getNbCopies() != null && impressionDTO.getNbCopies() > 0)
                ? impressionDTO.getNbCopies() : 1;
        jobAttrs.add(new Copies(copies));

        String filename = impressionDTO.getDocumentFilename();
        // pages stays 1 for images, so an image counts as a one-page document in the sheet count.
        int pages = 1;
        // PDFs are recognised by their header bytes, but images only by the filename extension.
        // Content starting with "%PDF" therefore takes the PDF path whatever its name.
        if (isPdf(documentBytes)) {
            try (PDDocument pdDoc = Loader.loadPDF(new RandomAccessReadBuffer(documentBytes))) {
                pages = Math.max(1, pdDoc.getNumberOfPages());
                // Printing happens inside the try-with-resources block because the document is
                // closed when the block ends.
                new PDFPrinter(printer, impressionDTO, pdDoc).print(jobAttrs);
            }
        } else if (isImageFile(filename)) {
            printImage(printer, impressionDTO, jobAttrs, copies, documentBytes);
        } else {
            throw new UnsupportedOperationException(
                    "Format non imprimable directement (conversion PDF requise côté serveur): " + filename);
        }

        logger.info("[PRINT] Job envoyé à '{}' copies={} couleur={} format={} fichier={}",
                printer.getName(), copies, impressionDTO.getModeCouleur(),
                impressionDTO.getTypeFormat(), filename);

        int printed = countSelectedPages(impressionDTO.getPageSelectionnee(), pages);
        // Duplex rounds up to whole sheets. Example: selection "1-3" on a 5-page PDF, duplex, 2
        // copies: printed=3, perCopy=(3+1)/2=2, result 4.
        int perCopy = Boolean.TRUE.equals(impressionDTO.getRectoVerso()) ? (printed + 1) / 2 : printed;
        return Math.max(1, perCopy * copies);
    }

    /** Nombre de pages sélectionnées ("1,3,5-8" → 6), borné au total du document. */
    private int countSelectedPages(String selection, int total) {
        if (selection == null || selection.isBlank()
                || "TOUTES".equalsIgnoreCase(selection) || "ALL".equalsIgnoreCase(selection)) {
            return total;
        }
        // Each comma part is counted on its own. A range "a-b" adds b-a+1 only when b>=a, and a
        // single number adds 1. Parts that fail to parse, such as "5-" or "x", are skipped, and
        // repeats are counted twice ("1,1" gives 2).
        int count = 0;
        for (String part : selection.split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            try {
                if (part.contains("-")) {
                    String[] r = part.split("-", -1);
                    int a = Integer.parseInt(r[0].trim());
                    int b = Integer.parseInt(r[1].trim());
                    if (b >= a) count += (b - a + 1);
                } else {
                    Integer.parseInt(part);
                    count++;
                }
            } catch (NumberFormatException ignored) {}
        }
        // Nothing valid falls back to the whole document; otherwise the count is capped. Example:
        // "2-10" on 5 pages counts 9 and returns 5.
        return count > 0 ? Math.min(count, total) : total;
    }

    private boolean isWordFile(String name) {
        if (name == null) return false;
        String f = name.toLowerCase();
        return f.endsWith(".doc") || f.endsWith(".docx");
    }

    /**
     * Only called for paths ending in .doc or .docx, so the last dot is the extension's:
     * "C:/docs/plan.docx" becomes "C:/docs/plan.pdf".
     */
    private String pdfSibling(String path) {
        int dot = path.lastIndexOf('.');
        return (dot < 0 ? path : path.substring(0, dot)) + ".pdf";
    }

    private boolean isPdf(byte[] bytes) {
        // Null input or fewer than four bytes is never treated as PDF.
        return bytes != null && bytes.length >= 4
                && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F';
    }

    private boolean isImageFile(String filename) {
        if (filename == null) return false;
        String f = filename.toLowerCase();
        return f.endsWith(".jpg") || f.endsWith(".jpeg") || f.endsWith(".png")
                || f.endsWith(".bmp") || f.endsWith(".gif");
    }

    private void printImage(PrintService printer, ImpressionDTO dto, PrintRequestAttributeSet jobAttrs,
                            int copies, byte[] bytes) throws Exception {
        // ImageIO.read returns null when no installed reader can decode the bytes, hence the
        // explicit check.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new RuntimeException("Image illisible: " + dto.getDocumentFilename());
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(printer);
        // Copies are set on the job and also carried in jobAttrs.
        job.setCopies(copies);
        job.setJobName("PrintFlow-" + dto.getDocumentFilename());
        job.setPrintable(new ImagePrintable(image), buildPageFormat(job, dto));
        job.print(jobAttrs);
    }

    private PageFormat buildPageFormat(PrinterJob job, ImpressionDTO dto) {
        // Sizes are converted from millimetres to points at 72 per inch: A4 is about 595.28 x
        // 841.89. The imageable area covers the whole sheet.
        PageFormat pageFormat = job.defaultPage();
        Paper paper = new Paper();
        final double w, h;
        if ("A3".equalsIgnoreCase(dto.getTypeFormat())) {
            w = (297.0 / 25.4) * 72.0;
            h = (420.0 / 25.4) * 72.0;
        } else {
            w = (210.0 / 25.4) * 72.0;
            h = (297.0 / 25.4) * 72.0;
        }
        paper.setSize(w, h);
        paper.setImageableArea(0, 0, w, h);
        pageFormat.setPaper(paper);
        pageFormat.setOrientation("LANDSCAPE".equalsIgnoreCase(dto.getOrientation())
                || "PAYSAGE".equalsIgnoreCase(dto.getOrientation())
                ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        // validatePage can shrink the area to what the printer supports; the returned format, not
        // the argument, is what the job uses.
        return job.validatePage(pageFormat);
    }

    /** Redimensionne une image dans la zone imprimable (ratio conservé, centrée). */
    private static class ImagePrintable implements Printable {
        private final BufferedImage image;
        ImagePrintable(BufferedImage image) { this.image = image; }

        @Override
        public int print(Graphics g, PageFormat pf, int pageIndex) {
            // The image fills a single page; any other index ends the job.
            if (pageIndex != 0) return NO_SUCH_PAGE;
            Graphics2D g2 = (Graphics2D) g;
            g2.translate(pf.getImageableX(), pf.getImageableY());
            double pw = pf.getImageableWidth();
            double ph = pf.getImageableHeight();
            // The smaller ratio fits the whole image and keeps its aspect, enlarging small images
            // too. Example: a 2000x1000 image on A4 gives scale 0.2976 and draws 595x297 at x=0,
            // y=272.
            double scale = Math.min(pw / image.getWidth(), ph / image.getHeight());
            int w = (int) (image.getWidth() * scale);
            int h = (int) (image.getHeight() * scale);
            g2.drawImage(image, (int) ((pw - w) / 2.0), (int) ((ph - h) / 2.0), w, h, null);
            return Printable.PAGE_EXISTS;
        }
    }

}
