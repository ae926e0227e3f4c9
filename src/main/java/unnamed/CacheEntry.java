/*
 * Pairs a string with an expiry four hours after construction; isExpired is true once the current
 * time is later than that.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class CacheEntry {
    private String value;
    private Date expiry;

    public CacheEntry(String value){
        this.value = value;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // Adding hours rolls the date over, so an entry made at 22:00 expires at 02:00 the next
        // day.
        calendar.add(Calendar.HOUR_OF_DAY, 4);

        this.expiry = calendar.getTime();
    }

    public String getValue(){
        return this.value;
    }

    public boolean isExpired() {
        Date now = new Date();
        return now.after(expiry);
    }
}
