/*
 * Fixed set of seven module event constants with no fields or methods.
 */
package com.lannemex.usm.api;

public enum ModuleEvent {
    WEBI_WATCH,
    TELE_REC_PLAY,
    TELE_REC_COMPLETED,
    TELE_REC_DNL,
    MOD_AUDIO_DNL,
    WORKBOOK_DNL,
    MOD_PDF_DNL
}
