/*
 * Copies byte buffers in both directions for Dozer, so a mapped object gets its own buffer rather
 * than sharing the source's backing array. Each direction allocates a fresh heap buffer sized to
 * the source's remaining bytes.
 */
package org.mule.extension.dynamodb.internal.util;

import com.github.dozermapper.core.DozerBeanMapperBuilder;
import com.github.dozermapper.core.DozerConverter;
import com.github.dozermapper.core.Mapper;
import com.github.dozermapper.core.MapperAware;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeValueByteDozerConverter extends DozerConverter<ByteBuffer, ByteBuffer> implements MapperAware {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private Mapper mapper;

    public AttributeValueByteDozerConverter() {
        super(ByteBuffer.class, ByteBuffer.class);
        mapper = DozerBeanMapperBuilder.buildDefault();
    }

    @Override
    public ByteBuffer convertTo(ByteBuffer source, ByteBuffer destination) {

        // A null source yields an empty buffer instead of null, so the mapped field is never left
        // null.
        if (source == null)
            return ByteBuffer.wrap(new byte[0]);

        // The copy spans the source's view from position to limit and leaves the source untouched.
        ByteBuffer byteBuffer = ByteBuffer.allocate(source.remaining());
        byteBuffer.put(source.duplicate());

        // After put the position equals the capacity, so without rewind remaining() would be 0;
        // for a source at position 2 with limit 5, the result holds 3 bytes and reads from index
        // 0.
        return byteBuffer.rewind();
    }

    @Override
    public ByteBuffer convertFrom(ByteBuffer source, ByteBuffer destination) {

        if (source == null)
            return ByteBuffer.wrap(new byte[0]);

        // Same copy as convertTo, because both sides use the same buffer type.
        ByteBuffer byteBuffer = ByteBuffer.allocate(source.remaining());
        byteBuffer.put(source.duplicate());

        return byteBuffer.rewind();
    }

    @Override
    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }
}
