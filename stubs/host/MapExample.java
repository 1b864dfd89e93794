/*
 * The library's example, run as its caller would on the Android device (Robolectric here, like
 * AndroidHost): a dynamic map service layer of the stand-in server on a map view, its sublayers
 * and legend, the image the map view gets for it, and the popup text of a parcel found by its file
 * number.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISValueFormat;
import com.esri.android.map.popup.Popup;
import com.esri.core.map.Graphic;
import com.esri.core.map.Legend;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.tasks.ags.find.FindParameters;
import com.esri.core.tasks.ags.find.FindResult;
import com.esri.core.tasks.ags.find.FindTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

public final class MapExample {

	public static void main(String[] args) throws Exception {
		Result result = new JUnitCore().run(Example.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Example {
		@Test
		public void run() throws Exception {
			String url = StandInServer.http() + "/gis/rest/services/LandRecords/MapServer";
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			MapView map = new MapView(activity);
			map.layout(0, 0, 400, 300);
			ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(url);
			map.addLayer(layer);
			long end = System.currentTimeMillis() + 20000;
			while (!map.isLoaded() || layer.getLastImage() == null) {
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("The layer did not load: " + url);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}

			System.out.println(layer.getName() + " (" + url + ")");
			layer.retrieveLegendInfo();
			for (ArcGISLayerInfo sublayer : layer.getLayers()) {
				System.out.println("  sublayer " + sublayer.getId() + ": " + sublayer.getName()
						+ (sublayer.isVisible() ? "" : " (hidden)"));
				for (Legend legend : sublayer.getLegend())
					System.out.println("    legend: " + legend.getWidth() + "x" + legend.getHeight() + " PNG "
							+ (legend.getLabel().length() > 0 ? legend.getLabel() : "(no label)"));
			}
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(layer.getLastImage()));
			System.out.println("  map image: " + image.getWidth() + "x" + image.getHeight() + " PNG, "
					+ layer.getLastImage().length + " bytes");

			FindResult found = (FindResult) new FindTask(url).execute(new FindParameters("KD/1001", new int[] { 1 }))
					.get(0);
			ArcGISPopupInfo info = (ArcGISPopupInfo) layer.createPopupInfo(1, null).get(10, TimeUnit.SECONDS);
			Popup popup = new Popup(map, info, new Graphic(found.getGeometry(), null, found.getAttributes()));
			ArcGISValueFormat format = new ArcGISValueFormat(popup);
			System.out.println("Popup of parcel " + found.getAttributes().get("PARCEL_NO") + ":");
			for (Map.Entry<String, PopupFieldInfo> field : info.getFieldInfos().entrySet()) {
				Object value = found.getAttributes().get(field.getKey());
				if (value != null)
					System.out.println("  " + field.getValue().getLabel() + ": " + format.formatValue(value, field.getValue()));
			}
		}
	}
}
