package kd.epm.eb.common.rule.ruleFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;

/**
 * 规则函数信息的压缩保存：对象序列化后 GZIP 压缩，再 Base64 编码
 */
public class RuleFunctionUtils {

    /**
     * 压缩函数信息字符串
     */
    public static String getCompressFunctionInfoStr(String functionInfoStr) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(functionInfoStr);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * 还原压缩保存的对象
     */
    public static Object getObject(String compressed) {
        byte[] bytes = Base64.getDecoder().decode(compressed);
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
