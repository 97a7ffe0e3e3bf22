/*
 * Serializable status value built in one call to the all-arguments constructor, whose parameter
 * order is the field order: request type, label type id, scheduled time, then transmissions per
 * minute.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The request whose frame was last handed to a transmission engine, shown as a server status
 * value: its type, the label type, the scheduled transmission time in microseconds and the
 * transmissions per minute that time gives.
 */
@Data
@AllArgsConstructor
public class TransmissionRequestSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestType;
    private int plTypeId;
    private long scheduledTime;
    private long transmissionsPerMinute;
}
