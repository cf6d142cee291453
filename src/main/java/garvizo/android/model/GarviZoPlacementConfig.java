/*
 * Holds per-placement settings read by the list adapter and the server client: placement id, the
 * layout scanned for tags, the first ad row, the spacing between ads, the server environment and
 * the image scale modes. ImagesScaleMode looks up a mode by field name through reflection.
 */
package garvizo.android.model;

import java.lang.reflect.Field;

public class GarviZoPlacementConfig {
	
	public class ImagesScaleMode {
		
		public static final String SCALE_CROP = "scalecrop";
		public static final String SCALE = "scale";
		public static final String SCALE_HEIGHT = "scaleh";
		
		public String image_portrait = SCALE_CROP;
		public String image_landscape = SCALE_CROP;
		public String image_large_landscape = SCALE_CROP;
		public String image_square = SCALE_CROP;
		public String brand_logo = SCALE_HEIGHT;
		
		public String getScaleMode(String imageField) {
			try {
				// Any public field name works; for example, "brand_logo" gives "scaleh" by
				// default, and unknown names fall back to SCALE_CROP.
				Field field = getClass().getField(imageField);
				return field.get(this).toString();
			} catch (NoSuchFieldException e) { return SCALE_CROP;							
			} catch (IllegalAccessException e) { return SCALE_CROP;
			}			
		}		
	};
	
	public String placementId = "";
	public int layoutResourceId;
	public int startAdPosition = 2;
	public int adFrequency = 5;
	public String enviroment = "live";
	public ImagesScaleMode imagesScaleMode = new ImagesScaleMode();
	
	public GarviZoPlacementConfig() { }
	
	public GarviZoPlacementConfig(String placementId) {
		this.placementId = placementId;
	}
}
