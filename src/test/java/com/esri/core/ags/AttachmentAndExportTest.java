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

/** S7: an attachment added to a feature and read back, and a map image exported, against the stand-in. */
public class AttachmentAndExportTest {

	private static final String PARCELS = StandInServer.http() + "/gis/rest/services/LandRecords/FeatureServer/1";
	private static final String EXPORT = StandInServer.http() + "/gis/rest/services/LandRecords/MapServer/export";

	@Test
	public void attachmentIsAddedAndReadBack() throws Exception {
		byte[] plan = "Survey plan of KD/2002, sheet 1 of 1".getBytes(StandardCharsets.UTF_8);
		AttachmentActionInput input = new AttachmentActionInput();
		input.setObjectId(2L);
		input.setAttachment(new ByteArrayInputStream(plan), "survey-plan.txt", "text/plain");
		FeatureEditResult result = new AddAttachmentTask(input, PARCELS, null).execute();
		assertTrue(result.isSuccess());
		assertTrue(result.getGlobalId().startsWith("{"));
		String attachments = PARCELS + "/2/attachments";
		assertArrayEquals(plan, ServiceRequestHandler.fetchBytes(attachments + "/" + result.getObjectId(), null));
		assertTrue(new String(ServiceRequestHandler.fetchBytes(attachments, null), StandardCharsets.UTF_8)
				.contains("\"name\":\"survey-plan.txt\""));

		// from bytes, in a version; and the attachment the data came with
		input = new AttachmentActionInput();
		input.setObjectId(1L);
		input.setGdbVersion("sde.DEFAULT");
		input.setAttachment(new byte[] { 1, 2, 3, (byte) 0xff }, "beacon.bin");
		result = new AddAttachmentTask(input, PARCELS, null).addAttachment();
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xff },
				ServiceRequestHandler.fetchBytes(PARCELS + "/1/attachments/" + result.getObjectId(), null));
		assertTrue(new String(ServiceRequestHandler.fetchBytes(PARCELS + "/1/attachments/1", null), StandardCharsets.UTF_8)
				.startsWith("KD/1001 site visit"));

		// a feature the layer does not have
		input = new AttachmentActionInput();
		input.setObjectId(99L);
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

		// around KD/1001 only, in degrees: the parcel fills most of the image
		params = new ExportImageParameters(new Envelope(7.4249, 10.4749, 7.4257, 10.4758), SpatialReference.create(4326), 100, 100);
		image = ImageIO.read(new ByteArrayInputStream((byte[]) new ExportImageTask(params, EXPORT, null).execute()));
		assertEquals(100, image.getWidth());
		assertTrue(drawn(image) > 5000);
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
