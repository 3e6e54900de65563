/*
 * Converts ZonedDateTime fields to and from ISO zoned date-time text for the IDE's XML state
 * serialization.
 */
package com.fenbelor.aixcoder.config;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.xmlb.Converter;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ZonedDateTimeConverter extends Converter<ZonedDateTime> {

    private static final Logger LOG = Logger.getInstance(ZonedDateTimeConverter.class);

    @Nullable
    @Override
    public ZonedDateTime fromString(@NotNull String value) {
        try {
            // Unparseable text is logged as a warning and turned into null, so one bad value does
            // not abort loading the rest of the state.
            return ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME);
        } catch (DateTimeParseException e) {
            LOG.warn("Failed to parse LocalDateTime from string: " + value);
            return null;
        }
    }

    @Override
    public String toString(@NotNull ZonedDateTime value) {
        return value.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

}
