/*
 * Groups the update side of statistics data into four lists: EslUpdateStatistics and
 * PfiUpdateStatistics entries declared here as nested classes, plus imported PickList and
 * TaskToLightList entities. Every class is a mutable holder whose setters store the given value or
 * reference unchanged. Their equals, hashCode and toString walk all fields in declaration order
 * with a multiplier of 59 and 43 for null. Equality of the outer object needs each list's elements
 * to be equal in the same positions. For the two imported types this rests on their own equals and
 * hashCode.
 */
package se.tortevio.statistics.data;

import java.util.List;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;

/**
 * Update statistics data.
 *
 */
public class StatisticsDataUpdates {

    /**
     * Any of the four lists may be null. A null list equals only another null list and adds 43 to
     * the hash.
     */
    private List<EslUpdateStatistics> eslUpdates;

    private List<PfiUpdateStatistics> pfiUpdates;

    /**
     * Elements are compared and hashed through PickList's own equals, hashCode and toString.
     */
    private List<PickList> pickLists;

    private List<TaskToLightList> taskToLightLists;

    public List<EslUpdateStatistics> getEslUpdates() {
        return eslUpdates;
    }

    public List<PfiUpdateStatistics> getPfiUpdates() {
        return pfiUpdates;
    }

    public List<PickList> getPickLists() {
        return pickLists;
    }

    public List<TaskToLightList> getTaskToLightLists() {
        return taskToLightLists;
    }

    public void setEslUpdates(List<EslUpdateStatistics> eslUpdates) {
        this.eslUpdates = eslUpdates;
    }

    public void setPfiUpdates(List<PfiUpdateStatistics> pfiUpdates) {
        this.pfiUpdates = pfiUpdates;
    }

    public void setPickLists(List<PickList> pickLists) {
        this.pickLists = pickLists;
    }

    public void setTaskToLightLists(List<TaskToLightList> taskToLightLists) {
        this.taskToLightLists = taskToLightLists;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof StatisticsDataUpdates)) return false;
        StatisticsDataUpdates other = (StatisticsDataUpdates) o;
        // Uses the other object's canEqual so that a subclass can decline equality in both
        // directions and keep equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        Object this$eslUpdates = this.getEslUpdates();
        Object other$eslUpdates = other.getEslUpdates();
        if (this$eslUpdates == null ? other$eslUpdates != null : !this$eslUpdates.equals(other$eslUpdates))
            return false;
        Object this$pfiUpdates = this.getPfiUpdates();
        Object other$pfiUpdates = other.getPfiUpdates();
        if (this$pfiUpdates == null ? other$pfiUpdates != null : !this$pfiUpdates.equals(other$pfiUpdates))
            return false;
        Object this$pickLists = this.getPickLists();
        Object other$pickLists = other.getPickLists();
        if (this$pickLists == null ? other$pickLists != null : !this$pickLists.equals(other$pickLists))
            return false;
        Object this$taskToLightLists = this.getTaskToLightLists();
        Object other$taskToLightLists = other.getTaskToLightLists();
        // Each list is compared with java.util.List equality: the same size and equal elements in
        // order.
        if (this$taskToLightLists == null ? other$taskToLightLists != null : !this$taskToLightLists.equals(other$taskToLightLists))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof StatisticsDataUpdates;
    }

    @Override
    public int hashCode() {
        // With all four lists null the hash runs 1, 102, 6061, 357642 and ends at 357642*59+43 =
        // 21100921.
        final int PRIME = 59;
        int result = 1;
        Object $eslUpdates = this.getEslUpdates();
        result = result * PRIME + ($eslUpdates == null ? 43 : $eslUpdates.hashCode());
        Object $pfiUpdates = this.getPfiUpdates();
        result = result * PRIME + ($pfiUpdates == null ? 43 : $pfiUpdates.hashCode());
        Object $pickLists = this.getPickLists();
        result = result * PRIME + ($pickLists == null ? 43 : $pickLists.hashCode());
        Object $taskToLightLists = this.getTaskToLightLists();
        result = result * PRIME + ($taskToLightLists == null ? 43 : $taskToLightLists.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Printing calls each element's toString, so the output grows with the list sizes.
        return "StatisticsDataUpdates(eslUpdates=" + this.getEslUpdates() + ", pfiUpdates=" + this.getPfiUpdates() + ", pickLists=" + this.getPickLists() + ", taskToLightLists=" + this.getTaskToLightLists() + ")";
    }


    /**
     * One update record: a long id, a command string, long start and end times, a file size kept
     * as text, and record and error-record counts. Nothing here requires the end to be at or after
     * the start, or errors not to exceed records.
     */
    public static class PfiUpdateStatistics {

        private long id;

        private String command;

        private long updateStartTime;

        private long updateEndTime;

        /**
         * Held as a String, so equality is textual: "1024" and "01024" are different sizes to
         * equals and hashCode.
         */
        private String fileSize;

        private long numRecords;

        private long numErrorRecords;

        public long getId() {
            return id;
        }

        public String getCommand() {
            return command;
        }

        public long getUpdateStartTime() {
            return updateStartTime;
        }

        public long getUpdateEndTime() {
            return updateEndTime;
        }

        public String getFileSize() {
            return fileSize;
        }

        public long getNumRecords() {
            return numRecords;
        }

        public long getNumErrorRecords() {
            return numErrorRecords;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public void setUpdateStartTime(long updateStartTime) {
            this.updateStartTime = updateStartTime;
        }

        public void setUpdateEndTime(long updateEndTime) {
            this.updateEndTime = updateEndTime;
        }

        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }

        public void setNumRecords(long numRecords) {
            this.numRecords = numRecords;
        }

        public void setNumErrorRecords(long numErrorRecords) {
            this.numErrorRecords = numErrorRecords;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof PfiUpdateStatistics)) return false;
            PfiUpdateStatistics other = (PfiUpdateStatistics) o;
            if (!other.canEqual((Object) this)) return false;
            // Five of the seven fields are primitive longs compared with !=. Only command and
            // fileSize go through the null-safe equals.
            if (this.getId() != other.getId()) return false;
            Object this$command = this.getCommand();
            Object other$command = other.getCommand();
            if (this$command == null ? other$command != null : !this$command.equals(other$command)) return false;
            if (this.getUpdateStartTime() != other.getUpdateStartTime()) return false;
            if (this.getUpdateEndTime() != other.getUpdateEndTime()) return false;
            Object this$fileSize = this.getFileSize();
            Object other$fileSize = other.getFileSize();
            if (this$fileSize == null ? other$fileSize != null : !this$fileSize.equals(other$fileSize)) return false;
            if (this.getNumRecords() != other.getNumRecords()) return false;
            if (this.getNumErrorRecords() != other.getNumErrorRecords()) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof PfiUpdateStatistics;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $id = this.getId();
            // The long is folded by XORing its upper half into its lower half. For example, an id
            // of 4294967296 becomes 1 ^ 4294967296 = 4294967297, which casts to 1, the same
            // contribution as an id of 1.
            result = result * PRIME + (int) ($id >>> 32 ^ $id);
            Object $command = this.getCommand();
            result = result * PRIME + ($command == null ? 43 : $command.hashCode());
            final long $updateStartTime = this.getUpdateStartTime();
            // Start and end times are folded separately, so swapping them changes the hash even
            // though the folded values are the same.
            result = result * PRIME + (int) ($updateStartTime >>> 32 ^ $updateStartTime);
            final long $updateEndTime = this.getUpdateEndTime();
            result = result * PRIME + (int) ($updateEndTime >>> 32 ^ $updateEndTime);
            Object $fileSize = this.getFileSize();
            result = result * PRIME + ($fileSize == null ? 43 : $fileSize.hashCode());
            final long $numRecords = this.getNumRecords();
            result = result * PRIME + (int) ($numRecords >>> 32 ^ $numRecords);
            final long $numErrorRecords = this.getNumErrorRecords();
            result = result * PRIME + (int) ($numErrorRecords >>> 32 ^ $numErrorRecords);
            return result;
        }

        @Override
        public String toString() {
            // Longs print as plain decimal numbers, and a null command or fileSize prints as null.
            return "StatisticsDataUpdates.PfiUpdateStatistics(id=" + this.getId() + ", command=" + this.getCommand() + ", updateStartTime=" + this.getUpdateStartTime() + ", updateEndTime=" + this.getUpdateEndTime() + ", fileSize=" + this.getFileSize() + ", numRecords=" + this.getNumRecords() + ", numErrorRecords=" + this.getNumErrorRecords() + ")";
        }
    }

    /**
     * An int id, one long date and seven int counters. Nothing here ties the four state counters
     * to any total or to the link counts.
     */
    public static class EslUpdateStatistics {

        private int id;

        /**
         * The only long field. It is folded into 32 bits in hashCode, while every other field is
         * an int added directly.
         */
        private long date;

        private int numLinks;

        private int numUnlinks;

        private int numPriceChanges;

        private int numStateOk;

        private int numStateFailed;

        private int numStateRoaming;

        private int numStateWaitingForUpdate;

        public int getId() {
            return id;
        }

        public long getDate() {
            return date;
        }

        public int getNumLinks() {
            return numLinks;
        }

        public int getNumUnlinks() {
            return numUnlinks;
        }

        public int getNumPriceChanges() {
            return numPriceChanges;
        }

        public int getNumStateOk() {
            return numStateOk;
        }

        public int getNumStateFailed() {
            return numStateFailed;
        }

        public int getNumStateRoaming() {
            return numStateRoaming;
        }

        public int getNumStateWaitingForUpdate() {
            return numStateWaitingForUpdate;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public void setNumLinks(int numLinks) {
            this.numLinks = numLinks;
        }

        public void setNumUnlinks(int numUnlinks) {
            this.numUnlinks = numUnlinks;
        }

        public void setNumPriceChanges(int numPriceChanges) {
            this.numPriceChanges = numPriceChanges;
        }

        public void setNumStateOk(int numStateOk) {
            this.numStateOk = numStateOk;
        }

        public void setNumStateFailed(int numStateFailed) {
            this.numStateFailed = numStateFailed;
        }

        public void setNumStateRoaming(int numStateRoaming) {
            this.numStateRoaming = numStateRoaming;
        }

        public void setNumStateWaitingForUpdate(int numStateWaitingForUpdate) {
            this.numStateWaitingForUpdate = numStateWaitingForUpdate;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof EslUpdateStatistics)) return false;
            EslUpdateStatistics other = (EslUpdateStatistics) o;
            if (!other.canEqual((Object) this)) return false;
            // Every field is primitive, so equality is purely numeric and two freshly built
            // instances with all zeros are equal.
            if (this.getId() != other.getId()) return false;
            if (this.getDate() != other.getDate()) return false;
            if (this.getNumLinks() != other.getNumLinks()) return false;
            if (this.getNumUnlinks() != other.getNumUnlinks()) return false;
            if (this.getNumPriceChanges() != other.getNumPriceChanges()) return false;
            if (this.getNumStateOk() != other.getNumStateOk()) return false;
            if (this.getNumStateFailed() != other.getNumStateFailed()) return false;
            if (this.getNumStateRoaming() != other.getNumStateRoaming()) return false;
            if (this.getNumStateWaitingForUpdate() != other.getNumStateWaitingForUpdate()) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof EslUpdateStatistics;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            // Int fields are added unchanged after each multiply by 59. Overflow wraps silently in
            // Java int arithmetic, which leaves the hash consistent with equals.
            result = result * PRIME + this.getId();
            final long $date = this.getDate();
            // Same fold as the other long fields: for a date of -1 the upper and lower halves
            // cancel to 0, the same as for a date of 0.
            result = result * PRIME + (int) ($date >>> 32 ^ $date);
            result = result * PRIME + this.getNumLinks();
            result = result * PRIME + this.getNumUnlinks();
            result = result * PRIME + this.getNumPriceChanges();
            result = result * PRIME + this.getNumStateOk();
            result = result * PRIME + this.getNumStateFailed();
            result = result * PRIME + this.getNumStateRoaming();
            result = result * PRIME + this.getNumStateWaitingForUpdate();
            return result;
        }

        @Override
        public String toString() {
            // Lists all nine fields in declaration order under the
            // StatisticsDataUpdates.EslUpdateStatistics prefix, with the date printed as its raw
            // long value.
            return "StatisticsDataUpdates.EslUpdateStatistics(id=" + this.getId() + ", date=" + this.getDate() + ", numLinks=" + this.getNumLinks() + ", numUnlinks=" + this.getNumUnlinks() + ", numPriceChanges=" + this.getNumPriceChanges() + ", numStateOk=" + this.getNumStateOk() + ", numStateFailed=" + this.getNumStateFailed() + ", numStateRoaming=" + this.getNumStateRoaming() + ", numStateWaitingForUpdate=" + this.getNumStateWaitingForUpdate() + ")";
        }
    }
}
