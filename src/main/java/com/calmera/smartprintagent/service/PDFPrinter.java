/*
 * Prints an already-loaded PDF through a PrinterJob bound to the chosen print service. It is
 * created and run by printDocumentBytes while the document is still open. The job takes copies,
 * job name, paper size, orientation and page selection from the DTO. Printing uses the caller's
 * attribute set, which also holds format, sides and colour.
 */
package com.calmera.smartprintagent.service;

import com.calmera.smartprintagent.dao.dto.ImpressionDTO;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class PDFPrinter {
	private final PrintService printer;
	private final ImpressionDTO dto;
	private final PDDocument pdDoc;

    PDFPrinter(PrintService printer, ImpressionDTO dto, PDDocument pdDoc) {
        this.printer = printer;
        this.dto = dto;
        this.pdDoc = pdDoc;
    }
	void print(PrintRequestAttributeSet jobAttrs) throws PrinterException {
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setPrintService(printer);

		int copies = (dto.getNbCopies() != null && dto.getNbCopies() > 0)? dto.getNbCopies() : 1;
		printerJob.setCopies(copies);
		printerJob.setJobName("PrintFlow-"+ dto.getDocumentFilename());

		// PDFPageable supplies the pages and their formats from the loaded document.
		PDFPageable pageable = new PDFPageable(pdDoc);
		printerJob.setPageable(pageable);
		PageFormat pageFormat = printerJob.defaultPage();
		Paper paper = new Paper();
		if ("A3".equalsIgnoreCase(dto.getTypeFormat())) {
			double w = mmToPoints(297.0);
			double h = mmToPoints(420.0);
			paper.setSize(w, h);
			paper.setImageableArea(0, 0, w, h);
		} else {
			double w = mmToPoints(210.0);
			double h = mmToPoints(297.0);
			paper.setSize(w, h);
			paper.setImageableArea(0, 0, w, h);
		}
		if ("LANDSCAPE".equalsIgnoreCase(dto.getOrientation())
				|| "PAYSAGE".equalsIgnoreCase(dto.getOrientation())) {
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
		} else {
			pageFormat.setOrientation(PageFormat.PORTRAIT);
		}
		pageFormat.setPaper(paper);
		printerJob.validatePage(pageFormat);
		// The selection goes into the caller's own attribute set as PageRanges. Unlike
		// countSelectedPages, the PageRanges constructor rejects malformed syntax with an
		// IllegalArgumentException instead of skipping parts.
		if (dto.getPageSelectionnee() != null
				&& !dto.getPageSelectionnee().isBlank()
				&& !"TOUTES".equalsIgnoreCase(dto.getPageSelectionnee())
				&& !"ALL".equalsIgnoreCase(dto.getPageSelectionnee())) {
			jobAttrs.add(new PageRanges(dto.getPageSelectionnee()));
		}
		printerJob.print(jobAttrs);
	}
	/**
	 * One inch is 25.4 mm and 72 points, so 210 mm becomes about 595.28 points.
	 */
	private static double mmToPoints(double mm) {
		return (mm / 25.4) * 72.0;
	}
}
