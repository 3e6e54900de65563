/*
 * Scans the tokens up to the first "=", skipping any token that isSymbol accepts. If a "_" token
 * was seen before that "=", only the tokens before it are returned; otherwise the list comes back
 * unchanged.
 */
package com.fenbelor.aixcoder.regular.impl;

import com.fenbelor.aixcoder.core.FillElement;
import com.fenbelor.aixcoder.regular.Regular;

import java.util.List;

import org.springframework.stereotype.Component;

/*
 * @desc ：下划线变量名正则
 */

@Component
public class UnderscoreVarNameRegular implements Regular {

    /**
     * 等号之前出现下划线时，截断到等号之前
     *
     * @param array tokens
     * @param fillElement fillElement
     * @return 过滤后的tokens
     */
    @Override
    public List<String> filter(List<String> array, FillElement fillElement) {
        boolean useUnderscoreVar = false;

        for (int i = 0, len = array.size(); i < len; i++) {
            String v = array.get(i);

            if (isSymbol(v)) {
                continue;
            }

            if ("=".equals(v)) {
                if (useUnderscoreVar) {
                    // subList returns a view backed by the original list, not a copy, so later
                    // changes to either list show in the other.
                    array = array.subList(0, i);
                }
                break;
            }

            if ("_".equals(v)) {
                useUnderscoreVar = true;
            }
        }

        return array;
    }

}
