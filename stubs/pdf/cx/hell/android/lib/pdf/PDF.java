/*
 * Stand-in for the PDF library that the app was built with (a wrapper over a native renderer),
 * which can't be had here. It keeps the members that OfficeListActivity and OfficeShowActivity
 * call and hands the PDF work to Apache PDFBox: opening, the password check, the page count and
 * rendering pages to JPEG files, named as HTDSParser names its files.
 */
package cx.hell.android.lib.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PDF {
	private static final int THUMB_WIDTH = 160;
	private static final int THUMB_HEIGHT = 120;

	private File file;
	private String password;
	private boolean valid;
	private boolean invalidPassword;
	private int pageCount;
	private String tempPath;
	private String thumbPath;

	public PDF() {
	}

	/**
	 * Callers pass box 2, the crop box, which is the box PDFBox renders.
	 */
	public PDF(File file, int box) {
		open(file, null);
	}

	public void setPDF(String path, int box) {
		open(new File(path), null);
	}

	public void setPDF(String path, int box, String password) {
		open(new File(path), password);
	}

	/**
	 * Reads the page count and closes the document again; each rendering opens it anew, so a PDF
	 * that is only checked holds no file open.
	 */
	private void open(File file, String password) {
		this.file = file;
		this.password = password;
		valid = false;
		invalidPassword = false;
		pageCount = 0;
		try (PDDocument doc = load()) {
			pageCount = doc.getNumberOfPages();
			valid = true;
		} catch (InvalidPasswordException e) {
			invalidPassword = true;
		} catch (IOException e) {
			// not a PDF, or unreadable: neither valid nor protected
		}
	}

	private PDDocument load() throws IOException {
		return password == null ? Loader.loadPDF(file) : Loader.loadPDF(file, password);
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * True when the document failed to open only because its password is missing or wrong.
	 */
	public boolean isInvalidPassword() {
		return invalidPassword;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPath(String path) {
		tempPath = path;
		thumbPath = tempPath + "/thumb";
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public String getJpegPathAt(int idx) {
		return String.format("%s/data%04d.jpg", tempPath, idx);
	}

	public String getThumbPathAt(int idx) throws IOException {
		return String.format("%s/thumb%04d.jpg", thumbPath, idx);
	}

	/**
	 * Renders the page fitted into width x height, aspect kept, to getJpegPathAt(idx).
	 */
	public String getJpegAt(int idx, int width, int height) throws IOException {
		String path = getJpegPathAt(idx);
		render(idx, width, height, path);
		return path;
	}

	public String getThumbAt(int idx) throws IOException {
		String path = getThumbPathAt(idx);
		render(idx, THUMB_WIDTH, THUMB_HEIGHT, path);
		return path;
	}

	private void render(int idx, int width, int height, String path) throws IOException {
		try (PDDocument doc = load()) {
			PDPage page = doc.getPage(idx);
			PDRectangle box = page.getCropBox();
			float pageWidth = box.getWidth();
			float pageHeight = box.getHeight();
			if (page.getRotation() % 180 != 0) {
				pageWidth = box.getHeight();
				pageHeight = box.getWidth();
			}
			float scale = Math.min(width / pageWidth, height / pageHeight);
			BufferedImage image = new PDFRenderer(doc).renderImage(idx, scale, ImageType.RGB);
			if (!ImageIO.write(image, "jpg", new File(path))) {
				throw new IOException("no JPEG writer");
			}
		}
	}
}
