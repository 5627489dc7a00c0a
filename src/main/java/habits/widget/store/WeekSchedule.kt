package habits.widget.store

/**
 * The days a habit is scheduled on. The raw string lists day numbers separated by commas, Monday
 * as 1 to Sunday as 7 (for example "1,3,5"); days holds them as index 0 = Monday .. 6 = Sunday.
 * Parts that are not a day number are skipped.
 */
class WeekSchedule(schedule: String) {
    val days = BooleanArray(7)

    init {
        for (part in schedule.split(',')) {
            val day = part.trim().toIntOrNull()
            if (day != null && day in 1..7) {
                days[day - 1] = true
            }
        }
    }
}
