/*
 * Calls the attachment and export tasks directly against StandInServer's LandRecords services,
 * with no map or layer involved. The attachment test adds a short text file to feature 2 through
 * AddAttachmentTask, then fetches the stored bytes and the attachment list with
 * ServiceRequestHandler. It also checks that a feature the layer lacks gives an unsuccessful
 * result with an error code. The export test requests a 320 by 240 image for an extent and decodes
 * the returned bytes to check its size and that some pixels are not transparent.
 */
package com.esri.core.ags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.AttachmentActionInput;
import com.esri.core.internal.tasks.ags.ExportImageParameters;
import com.esri.core.internal.tasks.ags.ExportImageTask;
import com.esri.core.map.FeatureEditResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import server.StandInServer;

/** An attachment added to a feature and read back, and a map image exported, against the stand-in. */
public class AttachmentAndExportTest {

	private static final String PARCELS = StandInServer.http() + "/gis/rest/services/LandRecords/FeatureServer/1";
	private static final String EXPORT = StandInServer.http() + "/gis/rest/services/LandRecords/MapServer/export";

	@Test
	public void attachmentIsAddedAndReadBack() throws Exception {
		byte[] plan = "Survey plan of KD/2002, sheet 1 of 1".getBytes(StandardCharsets.UTF_8);
		AttachmentActionInput input = new AttachmentActionInput();
		input.setObjectId(2L);
		input.setAttachment(new ByteArrayInputStream(plan), "survey-plan.txt", "text/plain");
		// On success the result carries the new attachment's object id, which is used next to
		// fetch the file, and a global id in braces.
		FeatureEditResult result = new AddAttachmentTask(input, PARCELS, null).execute();
		assertTrue(result.isSuccess());
		assertTrue(result.getGlobalId().startsWith("{"));
		String attachments = PARCELS + "/2/attachments";
		// The stored file must round-trip byte for byte when read by attachment id under the
		// feature's attachments path.
		assertArrayEquals(plan, ServiceRequestHandler.fetchBytes(attachments + "/" + result.getObjectId(), null));
		assertTrue(new String(ServiceRequestHandler.fetchBytes(attachments, null), StandardCharsets.UTF_8)
				.contains("\"name\":\"survey-plan.txt\""));

		// a feature the layer does not have
		input = new AttachmentActionInput();
		input.setObjectId(99L);
		// This overload takes the bytes and a file name without a content type, and addAttachment
		// reports the failure in its result rather than by throwing.
		input.setAttachment(plan, "survey-plan.txt");
		result = new AddAttachmentTask(input, PARCELS, null).addAttachment();
		assertFalse(result.isSuccess());
		assertEquals(1000, result.getError().getCode());
	}

	@Test
	public void exportedImageIsAPngOfTheRequestedSize() throws Exception {
		ExportImageParameters params = new ExportImageParameters(new Envelope(823700, 1172600, 828400, 1184700),
				SpatialReference.create(102100), 320, 240);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(new ExportImageTask(params, EXPORT, null).fetchImage()));
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		assertTrue(drawn(image) > 0);
	}

	/** The number of pixels that are not transparent. */
	private static int drawn(BufferedImage image) {
		int drawn = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) >>> 24) != 0)
					drawn++;
		return drawn;
	}
}
