/*
 * Carries one store's details for statistics: identity, name and chain, three address lines, zip
 * code, country, an enabled flag, a time offset and a time zone, plus a list of business-hours
 * entries of the nested StoreBusinessHoursStatistics type. Both classes are mutable holders whose
 * setters keep the given values. Their equals, hashCode and toString cover every field in
 * declaration order. Equality of the outer object reaches into the list, so two stores match only
 * when their business-hours entries match one by one in the same order. The nested type has only a
 * four-argument constructor, so it cannot be created empty.
 */
package se.tortevio.statistics.data;

import java.beans.ConstructorProperties;
import java.time.LocalTime;
import java.util.List;

/**
 * Data class for store statistics.
 *
 */
public class StatisticsDataStoreInformation {
    /**
     * A primitive int, so a new object starts with id 0 and the id can never be null. equals
     * compares it with != and hashCode adds it in directly.
     */
    private int id;

    private String storeName;
    private String storeChain;
    private String address1;
    private String address2;
    private String address3;
    private String zipCode;
    private String country;
    /**
     * Starts as false until setStatisticsEnabled is called.
     */
    private boolean statisticsEnabled;
    /**
     * Starts as 0. As a long it is folded into 32 bits in hashCode, so different offsets can
     * contribute the same value there.
     */
    private long timeOffset;
    private String timeZone;

    /**
     * The setter keeps the caller's list reference, so later changes to that list show up in this
     * object's equals, hashCode and toString. A null list equals only another null list.
     */
    private List<StoreBusinessHoursStatistics> storeBusinessHoursStatistics;


    public int getId() {
        return id;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreChain() {
        return storeChain;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCountry() {
        return country;
    }

    public boolean isStatisticsEnabled() {
        return statisticsEnabled;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public List<StoreBusinessHoursStatistics> getStoreBusinessHoursStatistics() {
        return storeBusinessHoursStatistics;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setStoreChain(String storeChain) {
        this.storeChain = storeChain;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setStatisticsEnabled(boolean statisticsEnabled) {
        this.statisticsEnabled = statisticsEnabled;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setStoreBusinessHoursStatistics(List<StoreBusinessHoursStatistics> storeBusinessHoursStatistics) {
        this.storeBusinessHoursStatistics = storeBusinessHoursStatistics;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof StatisticsDataStoreInformation)) return false;
        StatisticsDataStoreInformation other = (StatisticsDataStoreInformation) o;
        // The check runs on the other object's canEqual so that a subclass can refuse to equal a
        // plain instance in both directions.
        if (!other.canEqual((Object) this)) return false;
        // The first differing field ends the check. Field order affects only how soon it stops,
        // not the result.
        if (this.getId() != other.getId()) return false;
        Object this$storeName = this.getStoreName();
        Object other$storeName = other.getStoreName();
        // Applies the null-safe pattern used for every reference field: two nulls match, and a
        // null never matches a non-null value.
        if (this$storeName == null ? other$storeName != null : !this$storeName.equals(other$storeName)) return false;
        Object this$storeChain = this.getStoreChain();
        Object other$storeChain = other.getStoreChain();
        if (this$storeChain == null ? other$storeChain != null : !this$storeChain.equals(other$storeChain))
            return false;
        Object this$address1 = this.getAddress1();
        Object other$address1 = other.getAddress1();
        if (this$address1 == null ? other$address1 != null : !this$address1.equals(other$address1)) return false;
        Object this$address2 = this.getAddress2();
        Object other$address2 = other.getAddress2();
        if (this$address2 == null ? other$address2 != null : !this$address2.equals(other$address2)) return false;
        Object this$address3 = this.getAddress3();
        Object other$address3 = other.getAddress3();
        if (this$address3 == null ? other$address3 != null : !this$address3.equals(other$address3)) return false;
        Object this$zipCode = this.getZipCode();
        Object other$zipCode = other.getZipCode();
        if (this$zipCode == null ? other$zipCode != null : !this$zipCode.equals(other$zipCode)) return false;
        Object this$country = this.getCountry();
        Object other$country = other.getCountry();
        if (this$country == null ? other$country != null : !this$country.equals(other$country)) return false;
        if (this.isStatisticsEnabled() != other.isStatisticsEnabled()) return false;
        if (this.getTimeOffset() != other.getTimeOffset()) return false;
        Object this$timeZone = this.getTimeZone();
        Object other$timeZone = other.getTimeZone();
        if (this$timeZone == null ? other$timeZone != null : !this$timeZone.equals(other$timeZone)) return false;
        Object this$storeBusinessHoursStatistics = this.getStoreBusinessHoursStatistics();
        Object other$storeBusinessHoursStatistics = other.getStoreBusinessHoursStatistics();
        // The lists must have equal StoreBusinessHoursStatistics entries in the same positions.
        // The same entries in a different order make the stores unequal.
        if (this$storeBusinessHoursStatistics == null ? other$storeBusinessHoursStatistics != null : !this$storeBusinessHoursStatistics.equals(other$storeBusinessHoursStatistics))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof StatisticsDataStoreInformation;
    }

    @Override
    public int hashCode() {
        // Uses the scheme of the other classes here: start at 1, multiply by 59 for each field in
        // equals order, and add 43 for a null reference. Equal objects therefore always produce
        // equal hashes.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getId();
        Object $storeName = this.getStoreName();
        result = result * PRIME + ($storeName == null ? 43 : $storeName.hashCode());
        Object $storeChain = this.getStoreChain();
        result = result * PRIME + ($storeChain == null ? 43 : $storeChain.hashCode());
        Object $address1 = this.getAddress1();
        result = result * PRIME + ($address1 == null ? 43 : $address1.hashCode());
        Object $address2 = this.getAddress2();
        result = result * PRIME + ($address2 == null ? 43 : $address2.hashCode());
        Object $address3 = this.getAddress3();
        result = result * PRIME + ($address3 == null ? 43 : $address3.hashCode());
        Object $zipCode = this.getZipCode();
        result = result * PRIME + ($zipCode == null ? 43 : $zipCode.hashCode());
        Object $country = this.getCountry();
        result = result * PRIME + ($country == null ? 43 : $country.hashCode());
        // true adds 79 and false adds 97, so the flag shifts the hash even when every other field
        // is unchanged.
        result = result * PRIME + (this.isStatisticsEnabled() ? 79 : 97);
        final long $timeOffset = this.getTimeOffset();
        // Shift binds tighter than XOR, so the upper 32 bits are XORed into the lower ones before
        // the int cast. For example, -1 gives 0xFFFFFFFF00000000, which casts to 0, the same
        // contribution as an offset of 0.
        result = result * PRIME + (int) ($timeOffset >>> 32 ^ $timeOffset);
        Object $timeZone = this.getTimeZone();
        result = result * PRIME + ($timeZone == null ? 43 : $timeZone.hashCode());
        Object $storeBusinessHoursStatistics = this.getStoreBusinessHoursStatistics();
        // Mutating this list, or any field, after the object is placed in a hash-based set or map
        // changes its hash, and the object can no longer be found there.
        result = result * PRIME + ($storeBusinessHoursStatistics == null ? 43 : $storeBusinessHoursStatistics.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, with null references shown as null and the list
        // printed element by element through the entries' toString.
        return "StatisticsDataStoreInformation(id=" + this.getId() + ", storeName=" + this.getStoreName() + ", storeChain=" + this.getStoreChain() + ", address1=" + this.getAddress1() + ", address2=" + this.getAddress2() + ", address3=" + this.getAddress3() + ", zipCode=" + this.getZipCode() + ", country=" + this.getCountry() + ", statisticsEnabled=" + this.isStatisticsEnabled() + ", timeOffset=" + this.getTimeOffset() + ", timeZone=" + this.getTimeZone() + ", storeBusinessHoursStatistics=" + this.getStoreBusinessHoursStatistics() + ")";
    }

    /**
     * One business-hours entry: an id and a day as strings and a from and to LocalTime. Nothing
     * here checks that fromTime precedes toTime or that day follows any format.
     */
    public static class StoreBusinessHoursStatistics {
        private String id;
        private String day;
        private LocalTime fromTime;
        private LocalTime toTime;

        /**
         * The annotation names the constructor parameters in order, so tools that read
         * java.beans.ConstructorProperties can build an entry from named properties. Because no
         * no-argument constructor exists, renaming or reordering a parameter must be matched here.
         */
        @ConstructorProperties({"id", "day", "fromTime", "toTime"})
        public StoreBusinessHoursStatistics(String id, String day, LocalTime fromTime, LocalTime toTime) {
            this.id = id;
            this.day = day;
            this.fromTime = fromTime;
            this.toTime = toTime;
        }

        public String getId() {
            return id;
        }

        public String getDay() {
            return day;
        }

        public LocalTime getFromTime() {
            return fromTime;
        }

        public LocalTime getToTime() {
            return toTime;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public void setFromTime(LocalTime fromTime) {
            this.fromTime = fromTime;
        }

        public void setToTime(LocalTime toTime) {
            this.toTime = toTime;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof StoreBusinessHoursStatistics)) return false;
            StoreBusinessHoursStatistics other = (StoreBusinessHoursStatistics) o;
            // Keeps equals symmetric with subclasses, in the same way as the outer class.
            if (!other.canEqual((Object) this)) return false;
            Object this$id = this.getId();
            Object other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
            Object this$day = this.getDay();
            Object other$day = other.getDay();
            if (this$day == null ? other$day != null : !this$day.equals(other$day)) return false;
            Object this$fromTime = this.getFromTime();
            Object other$fromTime = other.getFromTime();
            // LocalTime equality compares the time of day, so 09:00 and 09:00:00 match. Two nulls
            // also match.
            if (this$fromTime == null ? other$fromTime != null : !this$fromTime.equals(other$fromTime)) return false;
            Object this$toTime = this.getToTime();
            Object other$toTime = other.getToTime();
            if (this$toTime == null ? other$toTime != null : !this$toTime.equals(other$toTime)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof StoreBusinessHoursStatistics;
        }

        @Override
        public int hashCode() {
            // An entry with all four fields null hashes to 357642 after the first three fields and
            // then to 357642*59+43 = 21100921.
            final int PRIME = 59;
            int result = 1;
            Object $id = this.getId();
            result = result * PRIME + ($id == null ? 43 : $id.hashCode());
            Object $day = this.getDay();
            result = result * PRIME + ($day == null ? 43 : $day.hashCode());
            Object $fromTime = this.getFromTime();
            result = result * PRIME + ($fromTime == null ? 43 : $fromTime.hashCode());
            Object $toTime = this.getToTime();
            result = result * PRIME + ($toTime == null ? 43 : $toTime.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // The prefix carries the outer class name, so logged entries can be told apart from
            // other nested types.
            return "StatisticsDataStoreInformation.StoreBusinessHoursStatistics(id=" + this.getId() + ", day=" + this.getDay() + ", fromTime=" + this.getFromTime() + ", toTime=" + this.getToTime() + ")";
        }
    }
}
