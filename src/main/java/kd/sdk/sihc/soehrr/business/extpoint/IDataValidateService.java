/*
 * Extension point of fill-task validation: further errors of a fill task, each a map that carries
 * at least "level" ("0" error, "1" warning) like the rule errors it is added to.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataValidateService {

    List<Map<String, String>> validate(DynamicObject fillTask);
}
