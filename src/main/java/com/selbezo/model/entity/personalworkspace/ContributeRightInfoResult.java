/*
 * Result of a contribution-rights query: the resource score and a score difference, an access flag
 * and message, an extra count, the current and upcoming medal, and whether each base type allows
 * submission.
 */
package com.selbezo.model.entity.personalworkspace;

import com.selbezo.model.entity.loginentity.Medal;

import java.io.Serializable;
import java.util.List;

public class ContributeRightInfoResult implements Serializable {
    private static final long serialVersionUID = 5324623711310128190L;
    public long resourceScore; //累积资源积分
    public long diffResourceScore; //差距积分
    /**
     * Stored as an int rather than a boolean, as are hasMedal and canSubmit, and nothing here
     * limits the values.
     */
    public int isCanAccess; //是否能访问贡献权限页
    public String accessInfo;
    public int extraCounts; //超出资源个数

    public int hasMedal; //是否有徽章
    public Medal userMedal; //徽章对象
    public Medal comingMedal; //升级徽章对象
    public List<ShowBaseTypes> showBaseTypes; //可访问的基本类型

    public class ShowBaseTypes implements Serializable {
        private static final long serialVersionUID = 5324643711710128190L;

        public int baseTypeId; //基本类型id
        public int canSubmit; //是否可以提交
        public String desc; //详细信息
        public String submitInfo;

    }
}
