/*
 * Passes a token list through every Regular bean in turn, so each filter receives the previous
 * filter's output, and returns the final list.
 */
package com.fenbelor.aixcoder.regular;

import com.fenbelor.aixcoder.Application;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * @desc ：自定义加载过滤器
 */
@Component
public class RegularFactory {


    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 自定义正则对返回值进行过滤
     *
     * @param tokens tokens
     * @param fillElement fillElement
     * @return 加载的剩余的tokens集合
     */
    public List<String> filter(List<String> tokens, FillElement fillElement) {
        Map<String, Regular> beansOfType = Application.getBeansOfType(Regular.class);
        for (Map.Entry<String, Regular> stringRegularEntry : beansOfType.entrySet()) {
            Regular regular = stringRegularEntry.getValue();
            // This check runs inside the loop. A null or empty list is therefore returned as given
            // without any filter being called, and the loop stops as soon as one filter returns an
            // empty list.
            if (tokens == null || tokens.isEmpty()) {
                break;
            }
            tokens = regular.filter(tokens, fillElement);
        }
        return tokens;
    }
}
