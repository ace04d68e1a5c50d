/*
 * Chip families a matched device maps to; each one picks a baud-divisor formula.
 */
package ch.cec.ircontrol.irdroid;

enum FtdiChipType {
	FT232RL, FT2232C, FT232H, FT2232D, FT2232HL, FT4232HL, FT230X, CDC, NONE
}
