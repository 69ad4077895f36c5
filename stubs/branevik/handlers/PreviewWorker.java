package branevik.handlers;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Stand-in for one of the file-transfer server's preview workers (the server is a host program
 * that is not here). The server runs an outside converter (preview_command_line); this one scales
 * the image itself (ImageIO) to each of preview_sizes and writes the previews where the server
 * keeps them: preview_folder + the item's path + "/p<n>/1.jpg" for the n-th size (as
 * Common.getPreviewPath finds them). Only the members the tasks call.
 */
public class PreviewWorker {
	/** preview_enabled, preview_file_extensions (".jpg,.png"), preview_sizes ("160x160,800x800"), preview_folder, preview_command_line, preview_debug. */
	public Properties prefs;

	public PreviewWorker(Properties prefs) {
		this.prefs = prefs;
	}

	/** Whether the file's extension is one of preview_file_extensions. */
	public boolean checkExtension(String name, Properties item) {
		String[] exts = prefs.getProperty("preview_file_extensions", "").split(",");
		for (int x = 0; x < exts.length; x++)
			if (!exts[x].trim().equals("") && name.toLowerCase().endsWith(exts[x].trim().toLowerCase()))
				return true;
		return false;
	}

	/** Makes the item's previews, read through the client; the image's width and height go into metainfo. */
	public void doConvert(GenericClient c, Properties item, Object x, boolean b, Properties metainfo, boolean b2) throws Exception {
		VRL vrl = new VRL(item.getProperty("url"));
		c.login(vrl.getUsername(), vrl.getPassword(), "");
		BufferedImage image = null;
		InputStream in = c.download(vrl.getPath(), 0, -1, true);
		try {
			image = ImageIO.read(in);
		} finally {
			in.close();
			c.logout();
		}
		if (image == null)
			throw new Exception("Not an image:" + vrl.safe());
		metainfo.put("width", "" + image.getWidth());
		metainfo.put("height", "" + image.getHeight());
		String path = vrl.getPath().startsWith("/") ? vrl.getPath().substring(1) : vrl.getPath();
		String[] sizes = prefs.getProperty("preview_sizes", "160x160").split(",");
		for (int xx = 0; xx < sizes.length; xx++) {
			int w = Integer.parseInt(sizes[xx].trim().split("x")[0]);
			int h = Integer.parseInt(sizes[xx].trim().split("x")[1]);
			double scale = Math.min(1.0, Math.min((double) w / image.getWidth(), (double) h / image.getHeight()));
			int sw = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int sh = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage preview = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = preview.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, sw, sh, null);
			g.dispose();
			File f = new File(prefs.getProperty("preview_folder", "./previews/") + path + "/p" + (xx + 1) + "/1.jpg");
			f.getParentFile().mkdirs();
			ImageIO.write(preview, "jpg", f);
		}
	}
}
