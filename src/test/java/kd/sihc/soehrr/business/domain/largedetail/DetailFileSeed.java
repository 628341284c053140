/*
 * Seeds the stand-in host for the large-detail tests: the app parameters (file row limit, rows per
 * page), CSV files in the file service, file entries on a record, a form view over a record with
 * its spreadsheet (one sheet and its fill area), and pages a sheet through to its last row.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.Seed;
import kd.sihc.soehrr.business.domain.largedetail.csv.DetailFileCsvReader;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

public final class DetailFileSeed {

    private DetailFileSeed() {
    }

    /** The HR root org with the soehrr parameters filemaxnum and loadnum. */
    public static void params(int fileMaxNum, int loadNum) {
        long root = Seed.save("haos_adminorghrf7", "isroot", true).getLong("id");
        Seed.save("stub_appparam", "app", "soehrr", "org", root, "param", "filemaxnum", "value", String.valueOf(fileMaxNum));
        Seed.save("stub_appparam", "app", "soehrr", "org", root, "param", "loadnum", "value", String.valueOf(loadNum));
    }

    /** Uploads the CSV text (lines joined by CRLF) and returns its path. */
    public static String upload(String... lines) {
        byte[] bytes = String.join("\r\n", lines).getBytes(Charset.defaultCharset());
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("seed.csv", "/seed/" + UUID.randomUUID() + ".csv", new ByteArrayInputStream(bytes)));
    }

    /** Adds a file entry (rows start..end of the template) to the record's entry collection. */
    public static DynamicObject fileEntry(DynamicObject owner, String entry, String tpl, int start, int end, String url) {
        DynamicObject file = owner.getDynamicObjectCollection(entry).addNew();
        file.set("rpttplnum", tpl);
        file.set("startnum", start);
        file.set("endnum", end);
        file.set("totalnum", end - start + 1);
        file.set("url", url);
        file.set("contenttype", "0");
        return file;
    }

    /** The rows of a stored CSV file, each joined by "|". */
    public static List<String> read(String url) throws IOException {
        List<String> rows = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            DetailFileCsvReader reader = new DetailFileCsvReader(in, Charset.defaultCharset());
            while (reader.readRecord()) {
                rows.add(String.join("|", Arrays.asList(reader.getValues())));
            }
        }
        return rows;
    }

    /** The spreadsheet of the view: the sheet with its fill area at areaPoint. */
    public static SpreadModelParam param(BaseView view, String sheet, String areaPoint) {
        DynamicObject area = new DynamicObject("soehrr_rpttplarea");
        area.set("areatype", "1");
        area.set("areapoint", areaPoint);
        AreaSettingDto fill = new AreaSettingDto();
        fill.dyConvert2Dto(area);
        SheetManager sheets = new SheetManager(sheet, null, false);
        sheets.getInvokerByName(sheet).setCacheDto(fill);
        SpreadModelParam param = new SpreadModelParam();
        param.setView(view);
        param.setSpreadKey("spread");
        param.setSheetManager(sheets);
        return param;
    }

    /** Renders the sheet from its first file and scrolls down until no row is added; the rows' values joined by "|". */
    @SuppressWarnings("unchecked")
    public static List<String> page(SpreadModelParam param, String sheet, String contentType, boolean needRead) {
        LargeDetailRptService service = new LargeDetailRptService();
        List<String> order = Collections.singletonList(sheet);
        ClientViewProxy proxy = param.getView().getService(ClientViewProxy.class);
        int from = proxy.getCalls().size();
        service.beforePageRefresh(param.getView(), order);
        service.renderSyncDetailPage(param, null, order, sheet, contentType, needRead);
        int rendered = -1;
        while (rendered != service.getNowPageRows(param.getView(), sheet)) {
            rendered = service.getNowPageRows(param.getView(), sheet);
            service.renderSyncDetailPage(param, scroll(rendered), order, sheet, contentType, needRead);
        }
        Map<Integer, List<String>> rows = new TreeMap<>();
        List<ClientViewProxy.Call> calls = proxy.getCalls();
        for (ClientViewProxy.Call call : calls.subList(from, calls.size())) {
            if ("updateValues".equals(call.getName())) {
                for (Map<String, Object> si : (List<Map<String, Object>>) call.getArgs().get(0)) {
                    for (Map<String, Object> cell : (List<Map<String, Object>>) si.get("cells")) {
                        rows.computeIfAbsent((Integer) cell.get("r"), r -> new ArrayList<>()).add(String.valueOf(cell.get("v")));
                    }
                }
            }
        }
        List<String> values = new ArrayList<>();
        rows.values().forEach(row -> values.add(String.join("|", row)));
        return values;
    }

    /** The client's scroll callback with the sheet scrolled down to bottomRow. */
    public static SpreadCBackParam scroll(int bottomRow) {
        return new SpreadCBackParam("scroll", "{\"data\":{\"bottomRow\":" + bottomRow + "}}");
    }

    public static BaseView view(String pageId, DynamicObject record) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(record.getDataEntityType().getName());
        parameter.setPageId(pageId);
        return new BaseView(parameter, new AbstractFormDataModel(record));
    }
}
