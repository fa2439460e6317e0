package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Turns operation errors into text.
 */
public class ExceptionUtil {

    /** The messages, one a line; an empty text when there are none. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
