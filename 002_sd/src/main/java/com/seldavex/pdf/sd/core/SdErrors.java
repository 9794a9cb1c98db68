package com.seldavex.pdf.sd.core;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;
import com.seldavex.common.code.ProductCode;

/**
 * Each error pairs a product with a six-digit code. The same number can appear under two products,
 * as REGISTER_DOCUMENT_FAIL and IO_RESOURCE_CREATE_SAVE both use 100000, and only the product code
 * tells them apart.
 */
public enum SdErrors {

    /**
     * 문서를 등록하는 과정에서 발생하는 에러.
     */
    REGISTER_DOCUMENT_FAIL(SeldavexProducts.STREAMDOCS, "100000"),
    /**
     * 문서를 변환하는 과정에서 발생하는 에러.
     */
    REGISTER_DOCUMENT_CONVERT_FAIL(SeldavexProducts.STREAMDOCS, "110000"),
    /**
     * 브라우저에 보여줄 문서를 가져오는 과정에서 발생하는 에러, e.g. 요청한 streamdocsId가 존재 하지 않는 경우.
     */
    VIEW_DOCUMENT_NOTFOUND(SeldavexProducts.STREAMDOCS, "210000"),
    /**
     * 스태프의 문서 변경 사항이 적용 되지 않은 문제.
     */
    EDIT_DOCUMENT_FAIL(SeldavexProducts.STREAMDOCS, "300000"),
    /**
     * 다운로드시 변경된 문서 정보를 확인 할 수 없는 경우.
     */
    DOWNLOAD_DOCUMENT_NOTFOUND(SeldavexProducts.STREAMDOCS, "400000"),
    /**
     * 시스템 시작 중 발생하는 오류
     */
    SYSTEM_STARTUP(SeldavexProducts.COMMON, "000000"),
    /**
     * 시스템 초기화 중 발생하는 오류
     */
    SYSTEM_INITIALIZE(SeldavexProducts.COMMON, "010000"),
    /**
     * 시스템 환경 오류
     */
    SYSTEM_ENVIRONMENT(SeldavexProducts.COMMON, "020000"),
    /**
     * 미 정의된 시스템 오류
     */
    SYSTEM_UNDEFINED(SeldavexProducts.COMMON, "099999"),
    /**
     * 리소스를 생성 또는 저장 중 발생하는 오류
     */
    IO_RESOURCE_CREATE_SAVE(SeldavexProducts.COMMON, "100000"),
    /**
     * 디렉터리 생성 중 발생하는 오류
     */
    IO_RESOURCE_CREATE_DIRECTORY(SeldavexProducts.COMMON, "100100"),
    /**
     * 리소스를 발견할 수 없음
     */
    IO_RESOURCE_NOT_FOUND(SeldavexProducts.COMMON, "101000"),
    /**
     * 리소스 카피 또는 이동 중 발생하는 오류
     */
    IO_RESOURCE_COPY_MOVE(SeldavexProducts.COMMON, "102000"),
    /**
     * 리소스 다운로드 중 발생하는 오류
     */
    IO_RESOURCE_DOWNLOAD(SeldavexProducts.COMMON, "102100"),
    /**
     * 리소스 삭제 중 발생하는 오류
     */
    IO_RESOURCE_DELETE(SeldavexProducts.COMMON, "103000"),
    /**
     * 리소스 읽기 또는 쓰기 중 발생하는 오류
     */
    IO_RESOURCE_READ_WRITE(SeldavexProducts.COMMON, "104000"),
    /**
     * 동일 리소스가 존재함
     */
    IO_RESOURCE_ALREADY_EXISTS(SeldavexProducts.COMMON, "105000"),
    /**
     * 소켓 오류
     */
    IO_SOCKET_ERROR(SeldavexProducts.COMMON, "110000"),
    /**
     * 인증되지 않음(access token expired)
     */
    IO_UNAUTHENTICATED(SeldavexProducts.COMMON, "110001"),
    /**
     * Timeout 오류
     */
    IO_TIMEOUT(SeldavexProducts.COMMON, "190000"),
    /**
     * 미 정의된 I/O 오류
     */
    IO_ETC(SeldavexProducts.COMMON, "199999"),
    /**
     * DB 엔터티 저장 중 발생하는 오류
     */
    DB_SAVE(SeldavexProducts.COMMON, "200000"),
    /**
     * 데이터를 발견할 수 없음
     */
    DB_NOTFOUND(SeldavexProducts.COMMON, "210000"),
    /**
     * DB 엔터티 업데이트 중 발생하는 오류
     */
    DB_UPDATE(SeldavexProducts.COMMON, "220000"),
    /**
     * DB 엔터티 삭제 중 발생하는 오류
     */
    DB_DELETE(SeldavexProducts.COMMON, "230000"),
    /**
     * 미 정의된 데이터 오류
     */
    DB_ETC(SeldavexProducts.COMMON, "299999"),
    /**
     * 프로세스 포크(fork) 오류
     */
    PROCESS_FOLK_FAILED(SeldavexProducts.COMMON, "300000"),
    /**
     * 프로세스 핸들 오류
     */
    PROCESS_HANDLE_FAILED(SeldavexProducts.COMMON, "300001"),
    /**
     * 프로세스 오류
     */
    PROCESS_FAILED(SeldavexProducts.COMMON, "300002"),
    /**
     * 미 정의된 프로세스 오류
     */
    PROCESS_ETC(SeldavexProducts.COMMON, "399999"),
    /**
     * 잘못된 인자가 전달됨(유효성 검사 오류)
     */
    BUSINESS_INVALID_ARGUMENT(SeldavexProducts.COMMON, "400000"),
    /**
     * 불법적인 상태
     */
    BUSINESS_ILLEGAL_STATE(SeldavexProducts.COMMON, "400001"),
    /**
     * 문서 변환 중 발생하는 오류
     */
    BUSINESS_CONVERSION_FAILED(SeldavexProducts.COMMON, "400002"),
    /**
     * 변환을 지원하지 않는 문서 타입
     */
    BUSINESS_TYPE_UNSUPPORTED(SeldavexProducts.COMMON, "400003"),
    /**
     * 인증 정보가 없음
     */
    BUSINESS_UNAUTHENTICATED(SeldavexProducts.COMMON, "401000"),
    /**
     * 권한 부족으로 요청이 거부됨
     */
    BUSINESS_UNAUTHORIZED(SeldavexProducts.COMMON, "401001"),
    /**
     * 지원하지 않는 기능
     */
    BUSINESS_FEATURE_UNSUPPORTED(SeldavexProducts.COMMON, "401002"),
    /**
     * 사용자가 입력한 정보가 유효한 라이센스가 아닌 경우
     */
    BUSINESS_INVALID_LICENSE(SeldavexProducts.COMMON, "401003"),
    /**
     * 문서 권한이 없음
     */
    BUSINESS_DOCUMENT_PERMISSION_INVALID(SeldavexProducts.COMMON, "410000"),
    /**
     * 문서가 암호화 되어 있음 
     */
    BUSINESS_DOCUMENT_ENCRYPTED(SeldavexProducts.COMMON, "410001"),
    /**
     * 문서 수정 또는 추가 중 발생하는 오류
     */
    BUSINESS_DOCUMENT_MODIFY_FAILED(SeldavexProducts.COMMON, "410002"),
    /**
     * 미 정의된 비지니스 로직 오류
     */
    BUSINESS_ETC(SeldavexProducts.COMMON, "499999"),
    /**
     * 외부 모듈 오류
     */
    THIRD_PARTY(SeldavexProducts.COMMON, "500000"),
    /**
     * 외부 모듈 서명 오류
     */
    THIRD_PARTY_SIGN(SeldavexProducts.COMMON, "510000"),
    /**
     * 외부 모듈 서명 검증 오류
     */
    THIRD_PARTY_SIGN_VERIFY(SeldavexProducts.COMMON, "510001"),
    /**
     * 외부 모듈 서명 인증 추출 오류
     */
    THIRD_PARTY_CERTIFICATION_EXTRACT(SeldavexProducts.COMMON, "510002"),
    /**
     * 미 정의된 외부 모듈 오류
     */
    THIRD_PARTY_ETC(SeldavexProducts.COMMON, "599999");

    private ProductCode productCode;
    /**
     * The code is kept as an int, so leading zeros are lost: "010000" becomes 10000 and "000000"
     * becomes 0.
     */
    private int code;

    public ProductCode getProductCode() {
        return productCode;
    }

    public int getCode() {
        return code;
    }

    
    /**
     * Only the string's length is checked here. A code with six characters that are not all digits
     * passes this check, and Integer.parseInt then throws NumberFormatException. Either failure
     * happens while the enum is being initialized, so the enum fails to load.
     */
    SdErrors(ProductCode productCode, String code) {
        if (code.length() != 6) {
            throw new SeldavexException(SeldavexProducts.STREAMDOCS, 10000).message("code length can not be less or more then 6");
        }
        this.productCode = productCode;
        this.code = Integer.parseInt(code);
    }
}
