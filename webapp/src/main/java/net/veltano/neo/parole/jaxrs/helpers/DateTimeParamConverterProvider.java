/*
 * Jersey finds this class through @Provider and asks it for a converter for each parameter type.
 * It returns one only for DateTime, so lists such as the days form field are built from these
 * conversions.
 */
package net.veltano.neo.parole.jaxrs.helpers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converts Joda DateTime parameters (path, query, form) from and to ISO-8601 text, e.g.
 * "2017-03-14" or "2017-03-14T10:00:00.000+01:00".
 */
@Provider
public class DateTimeParamConverterProvider implements ParamConverterProvider {

    /**
     * The unchecked cast holds because rawType has just been checked to be DateTime.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        if (!DateTime.class.equals(rawType)) {
            // Null tells the runtime this provider cannot handle the type, so other converters are
            // tried.
            return null;
        }
        return (ParamConverter<T>) new ParamConverter<DateTime>() {
            @Override
            public DateTime fromString(String value) {
                // Null or empty text gives a null DateTime. withOffsetParsed keeps the offset
                // written in the text, so "+01:00" stays +01:00 instead of being converted to the
                // default zone.
                return value == null || value.isEmpty() ? null : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(value);
            }

            @Override
            public String toString(DateTime value) {
                // Prints the full ISO form with milliseconds and offset.
                return value == null ? null : ISODateTimeFormat.dateTime().print(value);
            }
        };
    }
}
