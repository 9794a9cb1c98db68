/*
 * Answers address searches: Spring binds the query parameters into a DefaultAddressParam, the
 * controller requires keyword, countPerPage and page, and AddressFindingService.find does the
 * lookup. The result goes back as JSON text built by FormatUtils.toJson. An AddressException from
 * the search is rethrown as a StreamDocsException with BUSINESS_TYPE_UNSUPPORTED, keeping the
 * original as its cause.
 */
package com.seldavex.pdf.sd.address;

import com.seldavex.common.util.FormatUtils;
import com.seldavex.common.util.address.common.AddressException;
import com.seldavex.common.util.address.common.AddressFindingService;
import com.seldavex.common.util.address.common.DefaultAddressParam;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/address")
class AddressController {

  @Autowired
  private AddressFindingService<DefaultAddressParam> addressFindingService;

  @RequestMapping(method = RequestMethod.GET, produces = "application/json; charset=utf-8")
  @ResponseBody
  public ResponseEntity<?> fetchAddresses(DefaultAddressParam addressParam) {
    // Only null is rejected, so an empty keyword, or a zero or negative page or count, passes
    // through to find.
    if (null == addressParam.getKeyword()
        || null == addressParam.getCountPerPage()
        || null == addressParam.getPage()) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
          .message("null parameter cannot be proceeded.");
    }
    try {
      return new ResponseEntity<>(FormatUtils.toJson(addressFindingService.find(addressParam)),
          HttpStatus.OK);
    } catch (AddressException addressException) {
      // The address error is kept as the cause, so its details stay in the chained exception.
      throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED, addressException);
    }
  }
}
