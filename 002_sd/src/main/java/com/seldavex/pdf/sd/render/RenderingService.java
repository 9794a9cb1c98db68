/*
 * Spring service that turns PDF pages into image files through the SdPdfioCls module and decides
 * how many pixels a page image should get. render, renderThumbnail and renderPreload build a
 * module context for a page range and return its output location, either synchronously or
 * asynchronously; thumbnail and preload events trigger the asynchronous variants through two
 * listener beans. optimizeResolution combines the request zoom, the page's bounding box from a
 * layout cache, a configured base resolution, weight and above-A4 penalty into a pixel area capped
 * by the configured maximum size. calculatePrintZoom derives a zoom percentage from printer dpi
 * and paper size.
 */
package com.seldavex.pdf.sd.render;

import com.seldavex.common.lang.Convertable;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.util.CacheMap;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.lang.SdResourceEventListener;
import com.seldavex.pdf.sd.core.lang.SdResourceEventTarget;
import com.seldavex.pdf.sd.core.module.SdPdfioClContext;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.pdf.sd.core.util.ConfigCache;
import com.seldavex.pdf.sd.doc.PageService;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
public class RenderingService {

	public static final long MAX_IMAGE_LENGTH = 4096;
	public static final long MAX_IMAGE_WIDTH = 4000;
	/**
	 * 4000 / sqrt(2) = 2828.43, truncated to 2828, keeping the sqrt(2) aspect used across this
	 * package.
	 */
	public static final long MAX_IMAGE_HEIGHT = (long) (MAX_IMAGE_WIDTH / Math.sqrt(2));

	public static final String ZOOM_MAX = "max";


	/**
	 * Rounds a percentage zoom up to the next multiple of 50: "130" gives ceil(2.6) = 3, 3 / 2 =
	 * 1.5, so "150"; "100" stays "100". A non-numeric string throws NumberFormatException.
	 */
	public static String classifyScale(String zoom) {
		return String.valueOf((int) (Math.ceil(Double.valueOf(zoom) / 100 * 2)/2 * 100));
	}

	/**
	 * Caches the maximum pixel area and recomputes it only when either configured limit string
	 * changes; get is synchronized so the cached value and both compared strings are read and
	 * updated together.
	 */
	private static class CacheMaxResolution {
		private Long cache;
		private String cacheMaxWidthVal;
		private String cacheMaxHeightVal;

		public synchronized long get() {
			String maxWidthVal = StreamdocsSettings.renderingImageMaxWidth();
			String maxHeightVal = StreamdocsSettings.renderingImageMaxHeight();

			if (cache == null || !maxWidthVal.equals(cacheMaxWidthVal) //
					|| !maxHeightVal.equals(cacheMaxHeightVal)) {
				cacheMaxHeightVal = maxHeightVal;
				cacheMaxWidthVal = maxWidthVal;
				// maxWidth 와 maxHeight 를 기준으로 사이즈 계산합니다.

				long maxWidth = Long.parseLong(maxWidthVal);
				long maxHeight = Long.parseLong(maxHeightVal);
				long max = Math.max(maxWidth, maxHeight);
				// Square of the larger limit divided by sqrt(2): limits 4000 and 3000 give
				// 16,000,000 / 1.4142, about 11,313,708 pixels.
				cache = (long) (((double) max * max) / Math.sqrt(2));
			}
			return cache;
		}
	}

	/**
	 * Converts a zoom percentage into the zoom used against the base size, so 150 becomes 112.5.
	 */
	private static final double PDI = 75 / 100.0;
	/**
	 * Multiplies the page bbox area by about 0.444 before it is compared with the base pixel area.
	 */
	private static final double MIN_RESOLUTION_CONST = 1 / 2.25;

	private final Logger logger = LoggerFactory.getLogger(RenderingService.class);

	@Autowired
	private PageService pageService;

	@Autowired
	private SdPdfioCls cls;

	@Autowired
	private Gson gson;

	/**
	 * Per-document list of page bounding boxes, created with a size of 200, a key supplier that
	 * takes the file name, and a value supplier that loads the page layout.
	 */
	private final CacheMap<PdfResource, String, List<Bbox>> resolutionCache;
	private final CacheMaxResolution cacheMaxResolution = new CacheMaxResolution();

	private final ConfigCache<BaseResolution> cacheBaseResolution;
	private final ConfigCache<Double> cacheWeight;

	/**
	 * Builds the lookup map first because the base-resolution converter captures it; an unknown
	 * setting name falls back to DEFAULT_RESOLUTION, and an unparsable weight falls back to 1.0.
	 */
	RenderingService() throws Exception {
		Map<String, BaseResolution> baseResolutions = buildBaseResolutions();

		cacheBaseResolution = new ConfigCache<>(
				"com.seldavex.pdf.rendering.image.base.resolution", "DEFAULT_RESOLUTION",
				new Convertable<String, BaseResolution>() {

					@Override
					public BaseResolution convert(String from) {
						BaseResolution baseResolution = baseResolutions.get(from);
						return baseResolution == null ? BaseResolution.DEFAULT_RESOLUTION : baseResolution;
					}

				});

		cacheWeight = new ConfigCache<>(
				"com.seldavex.pdf.rendering.image.base.resolution.weight", "1",
				new Convertable<String, Double>() {

					@Override
					public Double convert(String from) {
						Double weight;
						try {
							weight = Double.parseDouble(from);
						} catch (NumberFormatException e) {
							weight = 1.0;
						}
						return weight;
					}

				});

		resolutionCache = new CacheMap<>(200, //
				new CacheMap.Supplier<PdfResource, String>() {

					@Override
					public String supply(PdfResource key) {
						return key.getFileName();
					}
				}, //
				new CacheMap.Supplier<PdfResource, List<Bbox>>() {

					@Override
					public List<Bbox> supply(PdfResource key) {
						return fetchResolutionList(key);
					}
				});
	}

	/**
	 * Collects each public static final field of type BaseResolution by reflection, keyed by field
	 * name. The alias DEFAULT_RESOLUTION is included, which lets that string work as the config
	 * default. The returned map cannot be modified.
	 */
	private Map<String, BaseResolution> buildBaseResolutions() throws Exception {
		Class<BaseResolution> baseResolutionClass = BaseResolution.class;
		Map<String, BaseResolution> result = new HashMap<>();

		for (Field f : baseResolutionClass.getFields()) {
			if (ReflectionUtils.isPublicStaticFinal(f) && baseResolutionClass.isAssignableFrom(f.getType())) {
				result.put(f.getName(), (BaseResolution) f.get(null));
			}
		}
		logger.debug("baseResolutions={}:{}", result.size(), result);
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Bean for thumbnail events; each event renders thumbnails for the event's caching range
	 * without waiting for the result.
	 */
	@Bean
	@SdResourceEventTarget(PdfioTarget.THUMBNAIL)
	SdResourceEventListener sdThumbnailListener() {
		return new SdResourceEventListener() {

			@Override
			public void listen(SdResourceEvent event, PdfioRange cachingRange) {
				renderThumbnail(event.getSource(), cachingRange, true);
			}

		};
	}

	@Bean
	@SdResourceEventTarget(PdfioTarget.PRELOAD_IMAGE)
	SdResourceEventListener sdPreloadListener() {
		return new SdResourceEventListener() {

			@Override
			public void listen(SdResourceEvent event, PdfioRange cachingRange) {
				renderPreload(event.getSource(), cachingRange, true);
			}

		};
	}

	/**
	 * Renders the pages named by param.getPage() and returns the module's output location. The
	 * existence and non-empty check applies only to synchronous single-page requests; other
	 * requests return the location unchecked.
	 */
	public File render(PdfResource pdf, RenderingParam param, boolean async) {
		PdfioRange range = new PdfioRange(param.getPage());

		String imageFormat = (null == param.getImageFormat()) ? getRenderingExtension() : param.getImageFormat();

		// JPEG quality is passed only when the format starts with jpg or jpeg; otherwise null is
		// given.
		SdPdfioClContext context = cls.rendering(pdf).setRange(range).renderOption(imageFormat, param.getResolution(),
				(imageFormat.startsWith("jpg") || imageFormat.startsWith("jpeg")) ? param.getJpegQuality() : null)
				.option("render-annots", param.getRenderAnnots());
		if (param.isPrintMode()) {
			// Print output goes to a separate "print" sub path with the print-mode option set.
			context.setSubPath("print").option("print-mode", "true");
		}
		File outputLocation = context.execute(async).outputLocation();
		
		if (range.isSinglePage() && !async && (!outputLocation.isFile() || outputLocation.length() == 0))
			throw new StreamDocsException(SdErrors.PROCESS_FAILED).message("요청된 페이지의 이미지 생성에 실패하였습니다.");
		
		return outputLocation;
	}

	/**
	 * Accepts exactly one page, renders its thumbnail synchronously, and throws PROCESS_FAILED if
	 * null or an empty file comes back.
	 */
	public File getThumbnailRenderingFile(PdfResource pdf, String pageIdx, String resolution) throws IOException {
		PdfioRange range = new PdfioRange(pageIdx);
		if (!range.isSinglePage())
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
					.message("Only One Page can be provided. Requested Page Index : %s", pageIdx);

		File img = renderThumbnail(pdf, range, false);
		if (img == null || img.length() == 0) {
			throw new StreamDocsException(SdErrors.PROCESS_FAILED).message("요청된 페이지의 이미지 생성에 실패하였습니다.");
		}
		return img;
	}

	/**
	 * Same single-page contract as the thumbnail variant, but run through the preload module.
	 */
	public File getPreloadRenderingFile(PdfResource pdf, String pageIdx, String resolution) throws IOException {
		PdfioRange range = new PdfioRange(pageIdx);
		if (!range.isSinglePage())
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
					.message("Only One Page can be provided. Requested Page Index : %s", pageIdx);

		File img = renderPreload(pdf, range, false);
		if (img == null || img.length() == 0) {
			throw new StreamDocsException(SdErrors.PROCESS_FAILED).message("요청된 페이지의 이미지 생성에 실패하였습니다.");
		}
		return img;
	}

	private File renderPreload(PdfResource pdf, PdfioRange range, boolean async) {
		File img = cls.preload(pdf).setRange(range).setExtension(getThumbnailExtension()).execute(async)
				.outputLocation();
		if (logger.isDebugEnabled())
			logger.debug("preload = {}, {}, {}", img.isFile(), img.length(), img);

		return img;
	}

	public File renderThumbnail(PdfResource pdf, PdfioRange range, boolean async) {
		return cls.thumbnail(pdf).setRange(range).setExtension(getThumbnailExtension()).execute(async)
				.outputLocation();
	}

	private double findWeight() {
		return cacheWeight.get();
	}

	/**
	 * Returns a target pixel area for the page image. Example with base area 1,000,000, weight 1
	 * and a 600 by 900 bbox: 540,000 × 0.444 = 240,000, and scale 0.24 keeps it 240,000. Zoom
	 * "130" becomes 150, then 112.5. The zoom at minimum resolution is max(48, 50) = 50, so the
	 * scale is 2.25 and the result is 240,000 × 5.0625 = 1,215,000, unless the maximum is lower.
	 */
	public long optimizeResolution(PdfResource pdf, String pageIdx, String zoom) {
		long maxResolution = computeMaxResolution();
		// The max keyword skips the page lookup entirely and returns the configured cap.
		if (ZOOM_MAX.equalsIgnoreCase(zoom)) {
			logger.debug("Provided zoom : {}, optimized zoom : {}", zoom, zoom);
			// 무조건 최대 크기의 이미지를 생성합니다.
			return maxResolution;
		}

		zoom = classifyScale(zoom);
		Double zoomVal = Double.valueOf(zoom) * PDI;

		Bbox bbox = findPageBbox(pdf, pageIdx);

		BaseResolution br = findBaseResolution();
		double baseResolution = br.getFittedPixelArea();

		double penaltyAppliedMinimumResolution = computePenaltyAppliedResolution(bbox, baseResolution);

		return computeLinearIncrementedResolution(bbox, zoomVal, penaltyAppliedMinimumResolution, maxResolution,
				baseResolution);
	}

	private long computeLinearIncrementedResolution(Bbox bbox, double zoomValue, double penaltyAppliedMinimumResolution,
			double maxResolution, double baseResolution) {
		// Zoom level at which the page reaches its minimum resolution, floored at 50.
		int zoomAtMinimumResolution = Math.max((int) (Math.sqrt(penaltyAppliedMinimumResolution / baseResolution) * 100), 50);
		// Zooms at or below that level keep the minimum; above it the area grows with the square
		// of the zoom ratio.
		double zoomScale = Math.max(1, zoomValue / zoomAtMinimumResolution);
		double scaledResolution = penaltyAppliedMinimumResolution * zoomScale * zoomScale * findWeight();

		return (long) Math.min(scaledResolution, maxResolution);
	}

	/**
	 * Scales the base area by the page's relative size. Pages larger than the base (scale above 1)
	 * are raised to the configured exponent, so scale 2 with penalty 0.5 gives about 1.414, while
	 * the default "1" leaves it linear.
	 */
	double computePenaltyAppliedResolution(Bbox bbox, double baseResolution) {
		double scale = ((bbox.getW() * bbox.getH() * MIN_RESOLUTION_CONST) / baseResolution);

		double weightedScale;
		if (scale <= 1) {
			weightedScale = scale;
		} else {
			// get penalty from configuration
			String penaltyStr = StreamdocsSettings.aboveA4ResolutionPenalty("1");
			weightedScale = Math.pow(scale, Double.parseDouble(penaltyStr));
		}

		return baseResolution * weightedScale;
	}

	private Bbox findPageBbox(PdfResource pdf, String pageIdx) {
		// pageIdx is used directly as the list index; an index outside the layout list throws
		// IndexOutOfBoundsException.
		return findResolutionList(pdf).get(Integer.parseInt(pageIdx));
	}

	/** 최대 Image Size로 계산 (wxh = max(maxWidth, maxHeight)^2 / sqrt(2)) */
	public long computeMaxResolution() {
		return cacheMaxResolution.get();
	}

	private List<Bbox> findResolutionList(PdfResource pdf) {
		return resolutionCache.getIfAbsent(pdf);
	}

	/**
	 * Reads each entry's "bbox" object from the page layout into a Bbox, so list positions follow
	 * the order of the layout array.
	 */
	private List<Bbox> fetchResolutionList(PdfResource pdf) {
		JsonArray json = pageService.pageLayout(pdf);
		List<Bbox> result = new ArrayList<>(json.size());
		for (JsonElement e : json)
			result.add(gson.fromJson(e.getAsJsonObject().get("bbox"), Bbox.class));
		return result;
	}

	private BaseResolution findBaseResolution() {
		return cacheBaseResolution.get();
	}

	public String getRenderingExtension() {
		return StreamdocsSettings.renderingImageFormat();
	}

	public String getThumbnailExtension() {
		return StreamdocsSettings.thumbnailImageFormat();
	}

	/**
	 * Returns a zoom percentage that is always a multiple of 100, because the square root is
	 * truncated before multiplying. The dpi is halved for Internet Explorer. An unregistered paper
	 * name makes getSpec return null, and this method then throws NullPointerException.
	 */
	public int calculatePrintZoom(boolean isInternetExplorer) {
		int dpi = Integer.parseInt(StreamdocsSettings.defaultPrinterDpi());
		if (isInternetExplorer)
			dpi = dpi / 2;
		double pixelSize = ScreenSpec.getPixelSize(dpi);
		PaperSpec paperSpec = PaperSpec.getSpec(StreamdocsSettings.defaultPaperSpec());
		// Paper width and height divided by the size of one pixel give the paper's pixel area at
		// that dpi; a ratio of 5.2 to the default area gives a square root of 2.28, truncated to
		// 2, so 200.
		double paperPixelArea = (paperSpec.getWidth() / pixelSize) * (paperSpec.getHeight() / pixelSize);

		return ((int) Math.sqrt(paperPixelArea / BaseResolution.DEFAULT_RESOLUTION.getFittedPixelArea())) * 100;
	}

}
