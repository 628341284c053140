/*
 * Answers permission questions by reading the platform's permission item, role permission and role
 * entities. It checks one item for the current user, finds roles that hold every listed item on an
 * entity, and turns a role query into a group filter. The result is a pass flag paired with the
 * item name, a set of role ids, or a QFilter. One eagerly built instance is shared through
 * getInstance; it holds only static helpers, so calls don't depend on each other.
 */
package kd.sihc.soehrr.business.repository;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PermissionRepository {

    private static Log LOG = LogFactory.getLog(PermissionRepository.class);
    private static final HRBaseServiceHelper SERVICE_HELPER =
        new HRBaseServiceHelper("perm_permitem");
    private static final HRBaseServiceHelper ROLE_PERM_HELPER =
        new HRBaseServiceHelper("perm_roleperm");
    private static final HRBaseServiceHelper ROLE_HELPER =
        new HRBaseServiceHelper("perm_role");
    private static final PermissionRepository COOP_HANDLE_REPOSITORY = new PermissionRepository();

    public static PermissionRepository getInstance() {
        return COOP_HANDLE_REPOSITORY;
    }

    /**
     * 检查权限项的id是否为空，判断是否有功能权限
     *
     * @param entityNum 实体的编码
     * @param permItemId 权限项id
     * @param appNumber 应用的编码
     * @return Boolean 根据判断结果，返回布尔值，若无功能权限，返回false ; permItemId为空，返回 true，不校验功能权限;
     *     permItemId不为空，且功能权限存在，返回校验功能权限结果；permItemId不为空，且功能权限不存在，返回true;
     */
    public Pair<Boolean, String> checkOperatePermission(String entityNum, String permItemId, String appNumber) {
        // An empty item id means no check at all: the result is allowed, with an empty name.
        if (StringUtils.isEmpty(permItemId)) {
            return Pair.of(Boolean.TRUE, "");
        }

        DynamicObject query = SERVICE_HELPER.loadOne("id,name", new QFilter[] {new QFilter("id", "=", permItemId)});

        // An id that matches no permission item also passes, so an unknown item never blocks the
        // operation.
        if (Objects.isNull(query)) {
            return Pair.of(Boolean.TRUE, "");
        }

        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // The check runs for the user of the current request, using the id read from the loaded
        // item.
        boolean specificPerm = permissionService.hasSpecificPerm(RequestContext.get().getCurrUserId(), appNumber,
            entityNum, query.getString("id"));
        return Pair.of(specificPerm, query.getString("name"));
    }

    /**
     * 权限项对实体filter查询元数据
     */
    public Set<String> hasRolePermByMetaAndItem(String entityNumber, List<String> permItems, List<String> roleIds) {
        // The query only finds roles with at least one matching row, but each loaded role brings
        // all its roleperm rows, so the loop below checks entity and item again.
        QFilter mainFilter = new QFilter("roleperm.entity.id", "=", entityNumber);
        // 过滤权限项
        mainFilter.and(new QFilter("roleperm.permitem.id", "in", permItems));
        // 过滤角色
        String selectField = "roleperm.droleid";
        mainFilter.and(new QFilter(selectField, "in", roleIds));
        // 当前用户的角色分配的对应业务实体的权限情况:查询角色权限关系表
        DynamicObject[] permRoles =
            ROLE_PERM_HELPER.load("roleperm.droleid,roleperm.entity,roleperm.permitem", mainFilter.toArray());
        Set<String> permRoleIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject permRole : permRoles) {
            DynamicObjectCollection rolePerms = permRole.getDynamicObjectCollection("roleperm");
            // 同一角色下，有权限项1，2的数据则added两次
            Set<String> hasPermItemSet = Sets.newHashSetWithExpectedSize(16);
            // 对于一个角色来说，主键id是唯一的，直接在循环内赋值即可
            String dRoleId = "";
            // 角色存在多个实体权限关系
            for (DynamicObject rolePerm : rolePerms) {
                // 只判断特定的实体
                String entity = rolePerm.getString("entity.id");
                if (HRStringUtils.equals(entity, entityNumber)) {
                    String permitemID = rolePerm.getString("permitem.id");
                    // 判断权限项是否在传入权限项中
                    if (permItems.contains(permitemID)) {
                        // The set counts each matching item once, even if a role holds it in
                        // several rows.
                        hasPermItemSet.add(permitemID);
                    }
                }
                // Taken from the last row; all rows of one role carry the same droleid.
                dRoleId = rolePerm.getString("droleid");
            }
            // 权限项全在其中，才算是角色拥有的
            if (hasPermItemSet.size() == permItems.size()) {
                permRoleIds.add(dRoleId);
            }
        }
        return permRoleIds;
    }

    /**
     * 过滤左侧的角色分组
     */
    public QFilter filterLeftTreeGroup(QFilter qFilter) {
        long now = System.currentTimeMillis();
        // 查询所有角色的分组
        DynamicObject[] roles = ROLE_HELPER.load("group", qFilter.toArray());
        // Logs the role query time in milliseconds.
        LOG.info("SoehrrPermissionReposity role group used {}", (System.currentTimeMillis() - now));
        // group_id is the id of each role's group; roles in the same group repeat an id, which the
        // "in" filter tolerates.
        List<String> groupIds =
            Arrays.stream(roles).map(role -> role.getString("group_id")).collect(Collectors.toList());
        return new QFilter("id", "in", groupIds);
    }
}
