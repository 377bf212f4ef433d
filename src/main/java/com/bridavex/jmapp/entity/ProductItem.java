package com.bridavex.jmapp.entity;

public class ProductItem {

    public int line_id;

    public int plan_type;

    /**
     * name : 自由行西安
     * title : 自由行西安5日旅游
     * reduce_label : 季节优惠
     * price : "408.00"
     * reduce_type : 1
     * reduce_value : "60.00"
     */

    public String name;
    public String title;
    public String reduce_label;
    public String image_url;
    public String price;
    public int reduce_type;
    /**
     * Kept as a string, as in the sample value "60.00" above.
     */
    public String reduce_value;

}
