package com.seldavex.pdf.sd.dap;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * <p>DAP 요청서 텍스트 워터마크</p>
 * <pre>
	<watermarks>
		<watermark type="text" align="8" color="999999" opacity="15"
			allow-print="true" allow-view="false" scale="100" range="1,2,3,4,5,6" rotate="30"
			text="sample" />
	</watermarks>
 </pre>
 * */
@Deprecated
class WatermarkText extends Watermark<WatermarkText> {

	/**
	 * Static factory for chaining. The inherited setters also return WatermarkText, so text, font
	 * and base attributes can be set in any order.
	 */
	public static WatermarkText create() {
		return new WatermarkText();
	}

//	type : text (텍스트 워터마크 전용 항목),
	private String text;
//
//	align : 1~9,
//	각 페이지 별 워터마크의 위치 표시
//
//	TL(좌측 상단)      TC(가운데 위)        TR(오른쪽 위)
//	1                  2                    3
//
//	ML(좌측 중간)    C(가운데)           MR(오른쪽 중간)
//	4                  5                    6
//
//	BL(좌측 하단)    BC(가운데 아래)    BR(오른쪽 아래)
//	7                  8                    9
//
//	x, y : 기본값 0
//	워터마크의 위치 조정,
//	값의 양수/음수에 따라 위치가 변경됩니다
//
//	rotate : 기본값 0, 텍스트 회전 : 음수 반시계, 양수 시계방향
//
//	color : hex color code (0x9A9B9B 표기에서 0x를 뺀 나머지 9A9B9B 부분만 사용)
//
//	opacity : 0~100 (0:투명-100:불투명)
//
//	allow-view : true | false, 문서 보기 허용
//
//	allow-print: true | false, 문서 출력 허용
//
//	font-name : 지원 폰트 중, 택1
//
//	image-path : (이미지 워터마크 전용) 사용할 이미지의 파일 경로명
//
//	scale : % 단위로 이미지의 크기 조정
//
//	range : 페이지 정보. 없으면 모든 페이지<br/>
//	ex:) 1~5, 10, 15, 18, 20~23 경우 => 1,2,3,4,5,10,15,18,20,21,22,23


	private String ocgName;
	/**
	 * Held as an int, so font-name is written as a number, not as a font name string.
	 */
	private int fontName;

	@XmlAttribute(name = "text")
	public String getText() {
		return text;
	}

	public WatermarkText text(String text) {
		this.text = text;
		return this;
	}

	@XmlAttribute(name = "font-name")
	public int getFontName() {
		return fontName;
	}

	public WatermarkText fontName(int fontName) {
		this.fontName = fontName;
		return this;
	}

	/**
	 * Written as the ocg-name attribute alongside the inherited ones.
	 */
	@XmlAttribute(name = "ocg-name")
	public String getOcgName() {
		return ocgName;
	}

	public WatermarkText ocgName(String ocgName) {
		this.ocgName = ocgName;
		return this;
	}

}
