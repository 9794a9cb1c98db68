/*
 * Serves page images for one document: preload images and thumbnails, chosen by a resolution
 * parameter, and zoomed renderings, chosen by zoom, jpegQuality, renderAnnots and increasePrint.
 * The thumbnail and rendering handlers share the /{page-no} path, and Spring tells them apart by
 * which query parameters are present. For a zoomed rendering, RenderingService first turns the
 * zoom into a resolution; if that reaches the maximum while zoom is not "max", the client is
 * redirected to the max-zoom URL instead of getting an image here. Each image response carries an
 * x-streamdocs-content-type header naming its kind and file extension.
 */
package com.seldavex.pdf.sd.render;

import com.seldavex.common.env.Config;
import com.seldavex.common.spring.auth.jwt.JwtIdHandler;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.restapi.ResponseProvider;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/documents/{streamdocsId:[0-9]+}/renderings")
public class RenderingController {
    @Autowired
    private RenderingService renderingService;
    @Autowired
    private JwtIdHandler jwtIdHandler;
    static boolean allLoad = true;

    @ResponseBody
    @RequestMapping(value = "/{page-no}/preload", method = RequestMethod.GET, params = {"resolution"},
        produces = "application/octet-stream; charset=utf-8")
    public ResponseEntity<?> extractPreloadImage(HttpServletRequest req, HttpServletResponse res,
            @PathVariable("streamdocsId") PdfResource pdf,
            @PathVariable("page-no") String pageIdx,
            String resolution) throws IOException {
        File cacheFile = renderingService.getPreloadRenderingFile(pdf, pageIdx, resolution);
        // The header is added to res before respondAlongCache runs, so it is in place when that
        // method builds the reply.
        res.addHeader("x-streamdocs-content-type", "thumbnail/" + renderingService.getThumbnailExtension());
        // Preload always passes true here, whereas the other image handlers pass false when the
        // streamdocs-image-type header is origin.
        return ResponseProvider.respondAlongCache(req, res, cacheFile, HttpStatus.OK, true);
    }

    @ResponseBody
    @RequestMapping(value = "/{page-no}", method = RequestMethod.GET,
        params = {"zoom", "jpegQuality", "renderAnnots", "increasePrint"},
        produces = "application/octet-stream; charset=utf-8")
    public ResponseEntity<?> extractRenderingImage(HttpServletRequest req, HttpServletResponse res,
            @PathVariable("streamdocsId") PdfResource pdf,
            @PathVariable("page-no") String pageIdx,
            String zoom, RenderingParam param) throws IOException {
        // The header value "origin" asks for the original image, and the request is refused with
        // BUSINESS_FEATURE_UNSUPPORTED unless the rendering.image.origin.allow setting is on.
        boolean originAllow = "origin".equals(req.getHeader("streamdocs-image-type"));
        if (originAllow && !Config.getBoolean("com.seldavex.pdf.sd.rendering.image.origin.allow")) {
            throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED);
        }

        // For example, if zoom=300 yields exactly the maximum resolution, the client is redirected
        // to zoom=max; a request that already says zoom=max (in any letter case) renders here. A
        // lower resolution renders directly.
        long optimizedResolution = renderingService.optimizeResolution(pdf, pageIdx, zoom);
        long maxResolution = renderingService.computeMaxResolution();
        if (!"max".equalsIgnoreCase(zoom) && optimizedResolution == maxResolution) {
            return generateRedirectionEntity(req, param);
        }

        // Page, resolution and format are set after the request has been bound into param, so
        // these values come from the path and the service.
        param.setPage(pageIdx)
            .setResolution(optimizedResolution)
            .setImageFormat(renderingService.getRenderingExtension());
        File cacheFile = renderingService.render(pdf, param, false);
        res.addHeader("x-streamdocs-content-type", "rendering/" + param.getImageFormat());
        // Passing !originAllow ties this flag to the origin header checked above.
        return ResponseProvider.respondAlongCache(req, res, cacheFile,
            HttpStatus.OK, !originAllow);
    }

    @ResponseBody
    @RequestMapping(value = "/{page-no}", method = RequestMethod.GET, params = {"resolution"},
        produces = "application/octet-stream; charset=utf-8")
    public ResponseEntity<?> extractPageThumbnail(HttpServletRequest req, HttpServletResponse res,
            @PathVariable("streamdocsId") PdfResource pdf,
            @PathVariable("page-no") String pageIdx,
            String resolution) throws IOException {
        File cacheFile = renderingService.getThumbnailRenderingFile(pdf, pageIdx, resolution);
        res.addHeader("x-streamdocs-content-type", "thumbnail/" + renderingService.getThumbnailExtension());
        return ResponseProvider.respondAlongCache(req, res, cacheFile,
            HttpStatus.OK, !"origin".equals(req.getHeader("streamdocs-image-type")));
    }

    /**
     * Builds the redirect target from the same path with a fresh query string. For example,
     * /v4/documents/12/renderings/3?zoom=300&jpegQuality=80 becomes
     * /v4/documents/12/renderings/3?zoom=max&jpegQuality=80&renderAnnots=false&increasePrint=false.
     * renderAnnots and increasePrint fall back to "false" when null or empty, and any other query
     * parameters are dropped.
     */
    private ResponseEntity<?> generateRedirectionEntity(HttpServletRequest req, RenderingParam param) {
        // The extra 32 is only a starting capacity; StringBuilder grows as the query is appended.
        String url = new StringBuilder(req.getRequestURI().length() + 32)
                .append(req.getRequestURI())
                .append("?zoom=").append("max")
                .append("&jpegQuality=").append(param.getJpegQuality())
                .append("&renderAnnots=").append(null != param.getRenderAnnots() && !param.getRenderAnnots().isEmpty()
                                                 ? param.getRenderAnnots() : "false")
                .append("&increasePrint=").append(null != param.getIncreasePrint() && !param.getIncreasePrint().isEmpty()
                                                 ? param.getIncreasePrint() : "false")
                .toString();

        // With secure ids on, the numeric id segment that extractFromUrl finds is replaced by the
        // id JwtIdHandler generates from it, so "/v4/documents/12/" becomes
        // "/v4/documents/<generated>/"; String.replace swaps every occurrence of that segment.
        if (StreamdocsSettings.useSecureId()) {
            String rawId = StreamdocsUtils.extractFromUrl(url);
            url = url.replace("/v4/documents/" + rawId + "/", "/v4/documents/" + jwtIdHandler.generateId(Long.valueOf(rawId)) + "/");
        }

        HttpHeaders headers = new HttpHeaders();
        // The client follows the Location header to the max-zoom URL.
        headers.add(HttpHeaders.LOCATION, url);

        // Redirect to the max zoom rendering with HTTP 307.
        return new ResponseEntity(headers, HttpStatus.TEMPORARY_REDIRECT);
    }
}
