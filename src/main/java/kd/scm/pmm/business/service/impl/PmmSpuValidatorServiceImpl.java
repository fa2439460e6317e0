/*
 * Submits or unsubmits the chosen SKU rows of SPUs in memory, collecting one message for each
 * failing row, then shows a summary on a view. Both handle methods pick rows through rows, name
 * them through rowNumber and pack counts through result; the show methods read that map back, so
 * they need a map built by a handle method.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;

/**
 * Row confirm status: C new, A waiting for confirmation (submitted), B confirmed, D rejected. A
 * submitted row goes to A and its SPU to status B; an SPU started by the purchaser (origin "2")
 * needs no confirmation, so its rows go straight to B. Unsubmitting takes A rows back to C, and the
 * SPU back to A once none of its rows waits or is confirmed. Only the rows' statuses and the SPU
 * status are changed; the caller saves.
 */
public class PmmSpuValidatorServiceImpl implements IPmmSpuValidatorService {

    @Override
    public Map<String, Object> submitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        int successNum = 0;
        List<String> messages = new ArrayList<>();
        for (DynamicObject spu : spus) {
            String number = spu.getString("number");
            // The head is checked once per SPU; a failing head makes every chosen row of that SPU
            // a failure, each with its own message.
            String headError = checkHead(spu);
            for (DynamicObject row : rows(spu, selectEntryIdAndRowIndexs)) {
                String rowText = ResManager.loadKDString("{0}：第{1}行", "PmmSpuValidatorServiceImpl_0", "scm-pmm-business",
                        number, rowNumber(row, selectEntryIdAndRowIndexs));
                String status = row.getString("confirmstatus");
                if (headError != null) {
                    messages.add(rowText + headError);
                } else if ("A".equals(status) || "B".equals(status)) {
                    messages.add(rowText + ResManager.loadKDString("已提交或已确认，不能重复提交。", "PmmSpuValidatorServiceImpl_1",
                            "scm-pmm-business"));
                } else if (row.getDynamicObject("goods") == null) {
                    messages.add(rowText + ResManager.loadKDString("未关联商品，不能提交。", "PmmSpuValidatorServiceImpl_2",
                            "scm-pmm-business"));
                } else {
                    // The SPU status becomes B on the first success, even if other rows of that
                    // SPU fail; with no success the SPU status is left as it was.
                    row.set("confirmstatus", "2".equals(spu.getString("origin")) ? "B" : "A");
                    spu.set("status", "B");
                    successNum++;
                }
            }
        }
        // failNum is the number of messages, which is one per failing row.
        return result(successNum, messages);
    }

    @Override
    public void submitMessageShow(Map<String, Object> result, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        show(result, view, ResManager.loadKDString("提交", "PmmSpuValidatorServiceImpl_3", "scm-pmm-business"));
    }

    /**
     * Unsubmit has no head check: each chosen A row goes back to C, and every other chosen row, B
     * included, gives a failure message.
     */
    @Override
    public Map<String, Object> unSubmitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        int successNum = 0;
        List<String> messages = new ArrayList<>();
        for (DynamicObject spu : spus) {
            String number = spu.getString("number");
            for (DynamicObject row : rows(spu, selectEntryIdAndRowIndexs)) {
                if ("A".equals(row.getString("confirmstatus"))) {
                    row.set("confirmstatus", "C");
                    successNum++;
                } else {
                    messages.add(ResManager.loadKDString("{0}：第{1}行不是待确认状态，不能撤销。", "PmmSpuValidatorServiceImpl_4",
                            "scm-pmm-business", number, rowNumber(row, selectEntryIdAndRowIndexs)));
                }
            }
            // Looks at all rows of the SPU, not just the chosen ones, so status B stays while any
            // row is A or B; e.g. rows A, A, B with both A rows chosen leave one B row, so the SPU
            // stays B. Only a status of B is taken back to A.
            boolean pending = spu.getDynamicObjectCollection("spuskumapentry").stream()
                    .anyMatch(row -> "A".equals(row.getString("confirmstatus")) || "B".equals(row.getString("confirmstatus")));
            if (!pending && "B".equals(spu.getString("status"))) {
                spu.set("status", "A");
            }
        }
        return result(successNum, messages);
    }

    @Override
    public void unSubmitMessageShow(Map<String, Object> result, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        show(result, view, ResManager.loadKDString("撤销提交", "PmmSpuValidatorServiceImpl_5", "scm-pmm-business"));
    }

    /** Why none of the SPU's rows can be submitted, or null. */
    private String checkHead(DynamicObject spu) {
        // Only the text "0" counts as disabled; any other value passes.
        if ("0".equals(spu.getString("enable"))) {
            return ResManager.loadKDString("SPU已禁用，不能提交。", "PmmSpuValidatorServiceImpl_6", "scm-pmm-business");
        }
        if (spu.getDynamicObject("supplier") == null || spu.getDynamicObject("group") == null
                || spu.getDynamicObject("orgfield") == null) {
            return ResManager.loadKDString("SPU的所属商家、商品分类和组织不能为空。", "PmmSpuValidatorServiceImpl_7", "scm-pmm-business");
        }
        // Only the first base row with no value is reported, by its seq.
        for (DynamicObject base : spu.getDynamicObjectCollection("baseattributeentry")) {
            if (base.getDynamicObject("prodattributevalue") == null) {
                return ResManager.loadKDString("基本规格第{0}行的规格值为空。", "PmmSpuValidatorServiceImpl_8", "scm-pmm-business",
                        base.getInt("seq"));
            }
        }
        return null;
    }

    /**
     * An empty selection takes every row; otherwise a row is kept when its id is a key, and keys
     * matching no row are ignored.
     */
    private List<DynamicObject> rows(DynamicObject spu, Map<Long, Integer> selected) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : spu.getDynamicObjectCollection("spuskumapentry")) {
            if (selected.isEmpty() || selected.containsKey(row.getLong("id"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * A chosen row is named by its map value plus one, e.g. index 2 shows as row 3; rows taken by
     * an empty selection fall back to their seq.
     */
    private int rowNumber(DynamicObject row, Map<Long, Integer> selected) {
        Integer index = selected.get(row.getLong("id"));
        return index == null ? row.getInt("seq") : index + 1;
    }

    private Map<String, Object> result(int successNum, List<String> messages) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("successNum", successNum);
        result.put("failNum", messages.size());
        result.put("messages", messages);
        return result;
    }

    private void show(Map<String, Object> result, IFormView view, String action) {
        // The casts expect the Integer values that result puts in; a map from elsewhere must hold
        // the same keys and types.
        int successNum = (int) result.get("successNum");
        int failNum = (int) result.get("failNum");
        // Three outcomes: all succeeded; nothing was done at all, e.g. no rows were chosen; or
        // some failed, which shows both counts with every failure message one per line.
        if (failNum == 0 && successNum > 0) {
            view.showSuccessNotification(ResManager.loadKDString("{0}成功。", "PmmSpuValidatorServiceImpl_9", "scm-pmm-business", action));
        } else if (failNum == 0) {
            view.showTipNotification(ResManager.loadKDString("没有可{0}的分录。", "PmmSpuValidatorServiceImpl_10", "scm-pmm-business", action));
        } else {
            view.showMessage(ResManager.loadKDString("{0}成功{1}条，失败{2}条。", "PmmSpuValidatorServiceImpl_11", "scm-pmm-business",
                    action, successNum, failNum), String.join("\n", (List<String>) result.get("messages")), MessageTypes.Default);
        }
    }
}
