/*
 * Parses a frame's raw response bytes into a ResponseInfoList, and also wraps a PLFTResponse as
 * its response data. parseResponseInfos reads a length from the frame header and then walks
 * two-byte entries. It builds one ResponseInfo for each accepted entry, tagged with the base
 * station name. A system parameter decides whether an entry's count comes from the signal bits or
 * from a hash.
 */
package se.tortevio.plframetransmission.response;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.exception.InvalidFrameStateException;

/**
 * This class holds response data for any request where the response shall be
 * used for parsing the client response parameters.<br>
 * This is the normal case
 * 
 *
 */
@ToString
@AllArgsConstructor
public class PLFTResponseDataImpl implements PLFTResponseData {

  private static final Logger logger = LogManager.getLogger(PLFTResponseDataImpl.class);

  @Getter protected final PLFTResponse plftResponse;

  public static ResponseInfoList parseResponseInfos(final Frame frame) {
    ResponseInfoList responseInfoList = new ResponseInfoList();
    byte[] data;
    String bsName =  frame.getRequest().getTrxGroup().getBasestation().getName();

    try {
      data = frame.getResponse();
      // Bytes 7 and 8 hold an unsigned 16-bit value that the loop uses as a byte count from offset
      // 9, stepping two bytes per entry, so a value of 4 reads entries at offsets 9 and 11.
      final byte[] lengthBytes = ByteCharConvUtil.copyOf(data, 7, 2);
      final int numberOfStations = ByteCharConvUtil.unsignedShortToInt(lengthBytes);

      for (int i = 9; i < (9 + numberOfStations); i += 2) {
        // The first entry byte packs the carrier in its low five bits, the timing in bits 5 and 6
        // and a detection flag in bit 7; carrier and timing are made one-based, so byte 0xA3 gives
        // carrier 4, timing 2 and the flag set.
        int transceiverCarrier = (data[i] & 31);
        int plfTiming = (data[i] & 96) >> 5;
        transceiverCarrier += 1;
        plfTiming += 1;

        // The low four bits of the second byte give the signal value, which is stored later as 1
        // to 16.
        int trxRssi = (data[i + 1] & 15);
        int trxDetection = (data[i] & 128);

        // When UPDATE_SUCCESS is positive, every entry is kept whatever its detection flag. Its
        // count is a value from 1 to 16 taken from an MD5 hash of the barcode, group key, carrier
        // and timing, so equal inputs always give an equal count.
        if (PricerApplicationContextHolder.getBean(SystemParameterInternal.class)
            .getInt(SystemParameters.UPDATE_SUCCESS) > 0) {

          String hex = (frame.getRequest().getBarcode().getBarcode());
          String trxKey = frame.getRequest().getTrxGroup().toKeyString();
          
          int trxCount= Math.abs(Hashing.md5().newHasher().putString(hex, StandardCharsets.UTF_8).putString(trxKey, StandardCharsets.UTF_8).putInt(transceiverCarrier)
                       .putInt(plfTiming).hash().asInt() % 16) + 1;
          responseInfoList.add(new ResponseInfo(bsName, trxCount, transceiverCarrier, plfTiming));

        } else if (trxDetection > 0) {
          // Otherwise only entries with the detection bit set are kept, and their signal value is
          // raised by one.
          responseInfoList.add(new ResponseInfo(bsName, ++trxRssi, transceiverCarrier,plfTiming));
        }
      }
    } catch (final InvalidFrameStateException ie) {
      // On this exception the entries added so far, possibly none, are returned.
      logger.debug("D43740 : InvalidFrameStateException in setTRXResponseList " + ie.getMessage());
    }

    return responseInfoList;
  }
}
