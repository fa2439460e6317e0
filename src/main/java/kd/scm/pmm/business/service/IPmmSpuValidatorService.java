package kd.scm.pmm.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Submits and unsubmits the SKU rows (spuskumapentry) of SPUs for confirmation. The rows are those
 * whose ids are keys of selectEntryIdAndRowIndexs, or every row when it is empty; its values are the
 * row numbers (0-based) the messages name. The result holds "successNum" and "failNum" (Integer)
 * and "messages" (the text of each failure).
 */
public interface IPmmSpuValidatorService {

    Map<String, Object> submitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs);

    void submitMessageShow(Map<String, Object> result, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs);

    Map<String, Object> unSubmitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs);

    void unSubmitMessageShow(Map<String, Object> result, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs);
}
