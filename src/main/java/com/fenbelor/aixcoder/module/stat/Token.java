/*
 * Tracks the word the user is typing one character at a time and records each newly started word
 * as tokens through StatFileWrite. documentChanged expands a single typed character to the full
 * word around it, using a shared static UserWriteToken that holds the word's start offset and
 * text. If the new word continues the tracked one, only the stored text is updated; otherwise it
 * is recorded once with useStr. tokenizer and matches define the tokens: runs of word characters
 * form one token, and every other non-blank character is a token of its own.
 */
package com.fenbelor.aixcoder.module.stat;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.interce.impl.CompletionContributorInterce;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class  Token {
    /**
     * One tracker shared by all editors and documents; null when no word is in progress.
     */
    static Token.UserWriteToken userWriteToken= null;
    public static class UserWriteToken{
        int startOffset;
        long del;
        String token;
    }
    public static void documentChanged(DocumentEvent event, Editor editor) {

        // When the document is not a stat file, or BeforeNew returns true, or the key listener is
        // available, the event goes on only if isCoding holds at the end of the change; inserting
        // 1 character at offset 40 checks offset 41.
        if (!AixEventBus.isStatFile(event.getDocument()) || new CompletionContributorInterce().BeforeNew(null, null) || MyKeyListener.getInstance().isAvailable()) {
            boolean coding = new EditorHelper(editor).isCoding(event.getNewLength() > 0 ? event.getNewLength() + event.getOffset() : event.getOldLength() + event.getOffset());
            if (!coding) {
                return;
            }
        }
        // A deletion that starts where the tracked word starts discards the word.
        if (event.getOldLength()>0 && userWriteToken!=null && userWriteToken.startOffset==event.getOffset()){
            userWriteToken = null;
        }
        // Insertions longer than one character, such as pastes or completions, are not tracked
        // here; the two-character fragment "<>" is the only one let through.
        if (event.getNewLength()>1 && !Arrays.asList("<>").contains(event.getNewFragment().toString())){
            ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO,"新增字符超过1代表是复制或者是补全，不处理，这个地方只负责写入一个字符");
            return;
        }
        if (event.getNewLength()>0){
            //当前只写入一个字符，判断是否有相同的startOffset，如果有，获取startOffset终点的位置，然后比较用户输入内容

            StringBuilder sb = new StringBuilder();
            int offset = event.getOffset();
            int startOffset = offset;
            // For a word character, walk backward over word characters to find where the word
            // starts, then forward from the offset. If the text reads "x = foo" and "o" was typed
            // at offset 6, the backward pass collects "fo" and sets startOffset to 4, and the
            // forward pass appends "o" to give "foo".
            if (matches(event.getNewFragment().toString())){
                String text = event.getDocument().getText();
                String  offsetPrefixText = text.substring(0, offset);
                for(int i=offsetPrefixText.length()-1;i>=0;i--){
                    String v = String.valueOf(offsetPrefixText.charAt(i));
                    if (matches(v)){
                        sb.append(v);
                    }else{
                        break;
                    }
                }

                startOffset = offset - sb.length();
                sb.reverse();

                String offsetLastText = text.substring(offset);
                for(int i=0;i<offsetLastText.length();i++){
                    String v = String.valueOf(offsetLastText.charAt(i));

                    // Index 0 is the character at the insertion offset and is always taken; after
                    // it, only word characters continue the word.
                    if (i==0||matches(v)){
                        sb.append(v);
                    }else{
                        break;
                    }
                }
            }else {
                // A non-word character such as "(" is tracked alone, starting at its own offset.
                sb.append(event.getNewFragment());
            }
            if (userWriteToken==null){
                userWriteToken = new Token.UserWriteToken();
                userWriteToken.startOffset = startOffset;
                userWriteToken.token=sb.toString();
                // Recorded as total tokens with a null prefix, so no leading token is dropped.
                useStr(sb.toString(),null,true);
            }else{
                // The same start offset and a prefix relation in either direction mean the same
                // word: "fo" at 4 followed by "foo" at 4 only updates the text, while a word at
                // any other offset is recorded as new.
                if (startOffset!=userWriteToken.startOffset || !(sb.toString().startsWith(userWriteToken.token) || userWriteToken.token.startsWith(sb.toString()))){
                    userWriteToken = new Token.UserWriteToken();
                    userWriteToken.startOffset = startOffset;
                    userWriteToken.token=sb.toString();
                    useStr(sb.toString(),null,true);
                }else{
                    userWriteToken.token=sb.toString();
                }
            }


        }else if (event.getOldLength()>0 && userWriteToken!=null&&userWriteToken.startOffset==event.getOffset()){
            userWriteToken = null;
        }


    }

    public static void useInlay(String text,String prefix,boolean totalFlag){
        List<String> tokenizer = tokenizer(text);


        // The first token is dropped when it continues a word already in prefix. With prefix "Str"
        // and text "ing s", the tokens are "ing" and "s"; "ing" is removed and "s " is written.
        if (tokenizer.size()>0 &&  StringUtils.isNotBlank(prefix) && !text.startsWith(" ")  &&  matches(String.valueOf(prefix.charAt(prefix.length() - 1))) && matches( String.valueOf(text.charAt(0)))){
            tokenizer.remove(0);
        }

        if (tokenizer.isEmpty()){
            return;
        }

        // totalFlag chooses the total counter or the generated counter; tokens are joined by
        // single spaces with a trailing space, as in "foo ( bar ".
        if (totalFlag){
            StatFileWrite.getInstance().WriteTokenTotal(String.join(" ",tokenizer)+" ");
        }else{
            StatFileWrite.getInstance().WriteTokenGenerate(String.join(" ",tokenizer)+" ");
        }
    }


    public static void useStr(String text,String prefix,boolean totalFlag){
        List<String> tokenizer = tokenizer(text);

        // Same leading-token rule as useInlay.
        if (tokenizer.size()>0 &&  StringUtils.isNotBlank(prefix) && !text.startsWith(" ")  &&  matches(String.valueOf(prefix.charAt(prefix.length() - 1))) && matches( String.valueOf(text.charAt(0)))){
            tokenizer.remove(0);
        }

        if (tokenizer.isEmpty()){
            return;
        }

        if (totalFlag){
            StatFileWrite.getInstance().WriteTokenTotal(String.join(" ",tokenizer)+" ");
        }else{
            StatFileWrite.getInstance().WriteTokenGenerate(String.join(" ",tokenizer)+" ");
        }
    }


    public static void main(String[] args){
        // Self-check: both lines must split into 11 tokens, such as public, void, useStr, (,
        // String, str, ",", String, prefix, ), and {; any other count throws.
        List<String> tokenizer = tokenizer("public void useStr(String str,String prefix){");
        if (tokenizer.size()!=11){
            throw new RuntimeException("分词数量不正确");
        }
        tokenizer = tokenizer("public _$void 世界你好(String str1,String prefix){");
        if (tokenizer.size()!=11){
            throw new RuntimeException("分词数量不正确");
        }
    }


    public static List<String> tokenizer(String text){
        StringBuffer sb = new StringBuffer();
        int length = text.length();

        // A space goes between two neighbouring characters unless both are word characters, so
        // "a+=b1" becomes "a + = b1" and then the four tokens a, +, = and b1.
        for(int i=0;i<length;i++){
            String value =  String.valueOf(text.charAt(i));

            if (i==0){
                sb.append(value);
            }else{
                if (!matches(String.valueOf(sb.charAt(sb.length()-1))) || !matches(value)){
                    sb.append(" ");
                }

                sb.append(value);
            }
        }

        // Splitting on spaces leaves empty and whitespace-only pieces, such as tabs or newlines,
        // which are filtered out; empty text gives an empty list.
        return Arrays.asList(sb.toString().split(" ")).stream().filter(e->!e.trim().isBlank()).collect(Collectors.toList());
    }

    public static boolean matches(String v){
        // Matches exactly one character, such as an ASCII letter, a digit, '_', '$' or a CJK
        // ideograph in the range given; a string of more than one character never matches.
        return v.matches("[a-zA-Z0-9|$|_｜\\u4e00-\\u9fa5]");
    }
}
