/*
 * SDK view of a file's bases under one insurance standard: one entry per welfare type.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.io.Serializable;
import java.util.List;

/**
 * Extensions receive this in the list of SinSurFileBaseReplaceNumValueEvent. The fields are final,
 * but the entry list is kept as passed, not copied, so changes made through the getter show here.
 */
public class SinSurFileBaseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sinSurFileId;

    private final long sinSurStdId;

    private final List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos;

    public SinSurFileBaseDto(long sinSurFileId, long sinSurStdId, List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos) {
        this.sinSurFileId = sinSurFileId;
        this.sinSurStdId = sinSurStdId;
        this.sinSurFileBaseEntDtos = sinSurFileBaseEntDtos;
    }

    /**
     * The primitive field is boxed on return, so this Long is never null.
     */
    public Long getSinSurFileId() {
        return sinSurFileId;
    }

    public long getSinSurStdId() {
        return sinSurStdId;
    }

    public List<SinSurFileBaseEntDto> getSinSurFileBaseEntDtos() {
        return sinSurFileBaseEntDtos;
    }
}
