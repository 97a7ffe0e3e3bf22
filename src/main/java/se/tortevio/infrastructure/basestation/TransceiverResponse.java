/*
 * Holds one reply's command, address, index, payload and data; success means the first data byte
 * is non-zero.
 */
package se.tortevio.infrastructure.basestation;

/**
 * A response from a transceiver or basestation
 */
public class TransceiverResponse {

   private byte command;
   private int address;
   private int index;
   private final byte status;
   private byte[] payload;
   private byte[] data;

   /**
    * Used when no response data was received; such a response is not successful
    */
   public TransceiverResponse(byte[] in_frame){
      // The frame argument is not stored, and status 0 makes isSuccess return false.
      this.status = 0;
   }
   /**
    * pl is not stored, so getPayload returns null. data needs at least one byte, which becomes the
    * status.
    */
   public TransceiverResponse(byte cmd, byte[] pl,int address, byte[] data){
      this.command = cmd;
      this.address = address;
      this.status = data[0];
      this.data = data;
   }

   public TransceiverResponse(byte cmd, int index, byte[] pl, int address, byte[] data) {
      this.command = cmd;
      this.index = index;
      this.payload = pl;
      this.address = address;
      this.status = data[0];
      this.data = data;
   }

   /**
    * Narrowed to the low 8 bits, so address 300 returns 44.
    */
   public byte getAddress() {
      return (byte)this.address;
   }

   public byte[] getPayload() {
      return this.payload;
   }

    public byte[] getData() {
        return this.data;
    }

   public byte getCommand() {
      return this.command;
   }

   public byte getIndex() {
      return (byte)this.index;
   }

   public boolean isSuccess() {
      return this.status != 0;
   }
}
