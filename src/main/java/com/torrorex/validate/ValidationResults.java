package com.torrorex.validate;

import java.util.ArrayList;
import java.util.Map;

/**
 * 效验结果: 每个违反的约束一项, 含 field 与 message
 */
public class ValidationResults extends ArrayList<Map<String, String>>
{
}
