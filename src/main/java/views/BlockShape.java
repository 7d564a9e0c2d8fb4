package views;

/**
 * Outline of a reservation block (AppointmentButton). The cut shapes belong to blocks that run past
 * the left, the right or both edges of the visible days; those ends are drawn straight.
 */
public enum BlockShape {
    SQUARE,
    SLASH,
    SQUARE_LEFT_CUT,
    SQUARE_RIGHT_CUT,
    BOOTH_LR_CUT
}
