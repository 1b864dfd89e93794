/*
 * Runs the SumField tool served by StandInServer, which sums a numeric field over a record set and
 * reports the total, the count and each record's percentage share. inputs() builds the two
 * parameters every run needs: three parcel polygons in Web Mercator (WKID 102100) with areas 4500,
 * 12000 and 30000, and the name of the field to sum. The tests submit the tool as a job and poll
 * it, execute it synchronously, and let a task do the submitting and polling. They also make it
 * fail on a missing or non-numeric field and read the tool's own description.
 */
package com.esri.core.tasks.ags.geoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.StandInServer;

/** The stand-in's SumField tool, run as a job and synchronously. */
public class GeoprocessorTest {

	private static final String TOOL = StandInServer.http() + "/gis/rest/services/LandTools/GPServer/SumField";

	/** The parcels with their areas, in web mercator. */
	private static List<GPParameter> inputs(String field) {
		// The name Records matches the tool's first parameter, whose default value carries the
		// same name in the task info test.
		GPFeatureRecordSetLayer records = new GPFeatureRecordSetLayer("Records");
		records.setGeometryType(Geometry.Type.POLYGON);
		records.setSpatialReference(SpatialReference.create(102100));
		double[] areas = { 4500, 12000, 30000 };
		for (int i = 0; i < areas.length; i++) {
			Polygon square = new Polygon();
			// Each polygon is shifted 100 units in x by its index so the three do not overlap; the
			// expected total, 46500, is the sum of their AREA_SQM values.
			square.startPath(826547 + 100 * i, 1172622);
			square.lineTo(826607 + 100 * i, 1172622);
			square.lineTo(826607 + 100 * i, 1172697);
			// A LinkedHashMap keeps the attributes in insertion order.
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("PARCEL_NO", "KD/" + (i + 1));
			attributes.put("AREA_SQM", areas[i]);
			records.addGraphic(new Graphic(square, null, attributes));
		}
		GPString name = new GPString("Field");
		name.setValue(field);
		// Record set first, field name second, matching the tool's parameter order.
		return Arrays.<GPParameter>asList(records, name);
	}

	@Test
	public void aJobSubmittedPolledAndItsResultsRead() throws Exception {
		Geoprocessor gp = new Geoprocessor(TOOL);
		// An out spatial reference of 4326 makes the Shares geometry come back in degrees, as the
		// envelope check at the end expects.
		gp.setOutSR(SpatialReference.create(4326));
		GPJobResource job = gp.submitJob(inputs("AREA_SQM"));
		assertEquals(GPJobResource.JobStatus.SUBMITTED, job.getJobStatus());
		// Each status check moves the job on one step, so the first check sees EXECUTING and the
		// second SUCCEEDED; an extra poll in between would shift these expectations.
		assertEquals(GPJobResource.JobStatus.EXECUTING, gp.checkJobStatus(job.getJobID()).getJobStatus());
		job = gp.checkJobStatus(job.getJobID());
		assertEquals(GPJobResource.JobStatus.SUCCEEDED, job.getJobStatus());
		assertTrue(job.getMessages()[job.getMessages().length - 1].getDescription().startsWith("Succeeded"));
		// Total is 4500 + 12000 + 30000 = 46500, and Count is the three records.
		assertEquals(46500, ((GPDouble) gp.getResultData(job.getJobID(), "Total")).getValue(), 1e-9);
		assertEquals(3, ((GPLong) gp.getResultData(job.getJobID(), "Count")).getValue());
		GPRecordSet shares = (GPRecordSet) gp.getResultData(job.getJobID(), "Shares");
		assertEquals("Shares", shares.getParamName());
		assertEquals(3, shares.getGraphics().size());
		// The third parcel's share is 100 * 30000 / 46500, about 64.52 percent.
		assertEquals(100 * 30000 / 46500.0, ((Number) shares.getGraphics().get(2).getAttributeValue("SHARE")).doubleValue(), 1e-9);
		assertEquals("KD/3", shares.getGraphics().get(2).getAttributeValue("PARCEL_NO"));
		// the geometry came back in the out spatial reference, degrees
		Envelope box = new Envelope();
		shares.getGraphics().get(0).getGeometry().queryEnvelope(box);
		assertTrue(box.getXMin() > 7 && box.getXMax() < 8 && box.getYMin() > 10 && box.getYMax() < 11);
	}

	@Test
	public void executedSynchronously() throws Exception {
		GPResultResource result = new Geoprocessor(TOOL, null).execute(inputs("AREA_SQM"));
		// A LinkedHashMap keeps the outputs in the order the result lists them, which the key
		// order check depends on.
		Map<String, GPParameter> outputs = new LinkedHashMap<String, GPParameter>();
		for (GPParameter output : result.getOutputParameters())
			outputs.put(output.getParamName(), output);
		assertEquals(Arrays.asList("Total", "Count", "Shares"), new ArrayList<String>(outputs.keySet()));
		assertEquals(46500, ((GPDouble) outputs.get("Total")).getValue(), 1e-9);
		assertEquals(3, ((GPLong) outputs.get("Count")).getValue());
		assertTrue(result.getMessages()[0].getDescription().startsWith("Executing"));
	}

	@Test
	public void aFailedJobWithItsMessages() throws Exception {
		Geoprocessor gp = new Geoprocessor(TOOL);
		GPJobResource job = gp.submitJob(inputs("NO_SUCH_FIELD"));
		// Polls until the job reports FAILED and fails at once if it ever succeeds; the loop has
		// no limit of its own.
		while (job.getJobStatus() != GPJobResource.JobStatus.FAILED) {
			assertTrue(job.getJobStatus() != GPJobResource.JobStatus.SUCCEEDED);
			job = gp.checkJobStatus(job.getJobID());
		}
		boolean error = false;
		// The missing field must show up as an error-type message carrying the code 000728.
		for (GPMessage message : job.getMessages())
			error |= message.getType().equals("esriJobMessageTypeError") && message.getDescription().contains("000728");
		assertTrue(error);
		try {
			// A failed job has no results, so reading one throws an EsriServiceException.
			gp.getResultData(job.getJobID(), "Total");
			fail();
		} catch (EsriServiceException e) {
			assertTrue(e.getMessage().contains("Invalid result"));
		}
		try {
			// Summing the text field PARCEL_NO fails at once in a synchronous run, again as an
			// EsriServiceException.
			gp.execute(inputs("PARCEL_NO"));
			fail();
		} catch (EsriServiceException e) {
			assertTrue(e.getMessage().contains("not numeric"));
		}
	}

	@Test
	public void submittedAndPolledToItsResults() throws Exception {
		// Only Total and Count are requested, and the outputs come back in that order.
		GPTaskParameters params = new GPTaskParameters(inputs("AREA_SQM"), new String[] { "Total", "Count" });
		params.setStatusCallbackInterval(10);
		GPSubmitJobAndPollTaskWithResults task = new GPSubmitJobAndPollTaskWithResults(params, TOOL, null);
		GPJobResults results = task.execute();
		assertEquals(GPJobResource.JobStatus.SUCCEEDED, results.getJobResource().getJobStatus());
		assertEquals(46500, ((GPDouble) results.getOutputParameters()[0]).getValue(), 1e-9);
		assertEquals(3, ((GPLong) results.getOutputParameters()[1]).getValue());
		// Neither task info nor service info is filled in by this run.
		assertNull(task.getTaskInfo());
		assertNull(task.getServiceInfo());
	}

	@Test
	public void taskInfo() throws Exception {
		GPTaskInfo info = GPTaskInfo.fromUrl(TOOL, null);
		assertEquals("Sum a field", info.getDisplayName());
		assertEquals(GPTaskInfo.ExecutionType.ESRI_EXECUTION_TYPE_ASYNCHRONOUS, info.getExecutionType());
		// The five parameters are the record set, the field name and three outputs. Index 2 is an
		// output and index 3 is a GPLong, which fits the order Total, Count, Shares.
		assertEquals(5, info.getParameters().length);
		GPTaskInfo.GPParameterInfo records = info.getParameters()[0];
		assertEquals(GPRecordSet.class, records.getDataType());
		assertEquals("Records", records.getDefaultValue().getParamName());
		assertNotNull(((GPRecordSet) records.getDefaultValue()).getGraphics());
		assertNull(info.getParameters()[1].getDefaultValue());
		assertEquals(GPTaskInfo.ParamDirection.ESRI_GP_PARAMETER_DIRECTION_OUTPUT, info.getParameters()[2].getDirection());
		assertEquals(GPLong.class, info.getParameters()[3].getDataType());
	}
}
