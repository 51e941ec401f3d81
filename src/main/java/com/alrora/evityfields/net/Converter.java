package com.alrora.evityfields.net;

/**
 * Implementations may return null; NetRequest then yields a response with neither data nor error.
 */
public interface Converter<FromType, ToType> {

    /**
     * Converts from one type to another
     * @throws  IllegalArgumentException is thrown if the fromType has an illegal structure
     */
    ToType convert(FromType fromType) throws IllegalArgumentException;
}
