package views;

/**
 * How a reservation occupies the grid: whole days, or from the half of the first day.
 */
public enum ReservationMode {
	RESERV_MODE_ENTIRE_DAY, RESERV_MODE_FROM_HALF_DAY
}
