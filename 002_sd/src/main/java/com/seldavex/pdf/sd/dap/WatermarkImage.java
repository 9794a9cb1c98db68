package com.seldavex.pdf.sd.dap;

import com.seldavex.common.xml.CDATAAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>DAP 요청서 이미지 워터마크</p>
 * <pre>
	<watermarks>
		<watermark type="image" align="8" opacity="50" allow-print="true"
			allow-view="true" scale="100" range="1,2,5,6,7,8" rotate="30"
			x="10" y="10">
			<image-path><![CDATA[C:/dev/streamdocs-hook/CustomA/images/rubberstamp.png]]></image-path>
		</watermark>
	</watermarks>
 </pre>
 * */
@Deprecated
class WatermarkImage extends Watermark<WatermarkImage> {

	/**
	 * Static factory so a request can be built in one chain, e.g.
	 * create().imagePath(p).opacity(50).align(8).
	 */
	public static WatermarkImage create() {
		return new WatermarkImage();
	}

	private String imagePath;

	/**
	 * The path is written as an image-path child element through CDATAAdapter rather than as an
	 * attribute like the inherited fields.
	 */
	@XmlJavaTypeAdapter(CDATAAdapter.class)
	@XmlElement(name = "image-path")
	public String getImagePath() {
		return imagePath;
	}

	public WatermarkImage imagePath(String imagePath) {
		this.imagePath = imagePath;
		return this;
	}

}
