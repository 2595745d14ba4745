package com.service.common;

/**
 * Constants only. The private constructor prevents instances.
 */
final public class ResourceIds
 {
	 private ResourceIds() {}
	 /**
	  * Each res_N constant holds the value N, so a name and its value must change together.
	  * Declaration order has no effect.
	  */
	 public final static int res_2131624089 = 2131624089;
	 public final static int res_2131624090 = 2131624090;
	 public final static int res_2131624091 = 2131624091;
	 public final static int res_2131624092 = 2131624092;
	 public final static int res_2131624093 = 2131624093;
	 public final static int res_2131624097 = 2131624097;
	 public final static int res_2131624101 = 2131624101;
	 public final static int res_2131624108 = 2131624108;
	 public final static int res_2131624110 = 2131624110;
	 public final static int res_2131624113 = 2131624113;
	 public final static int res_2131624114 = 2131624114;
	 public final static int res_2131624116 = 2131624116;
	 public final static int res_2131624123 = 2131624123;
	 public final static int res_2131624124 = 2131624124;
	 public final static int res_2131624125 = 2131624125;
	 public final static int res_2131624126 = 2131624126;
	 public final static int res_2131624128 = 2131624128;
	 public final static int res_2131624129 = 2131624129;
	 public final static int res_2131624130 = 2131624130;
	 public final static int res_2131624134 = 2131624134;
	 public final static int res_2131624138 = 2131624138;
	 public final static int res_2131624140 = 2131624140;
	 public final static int res_2131624141 = 2131624141;
	 public final static int res_2131624144 = 2131624144;
	 public final static int res_2131624146 = 2131624146;
	 public final static int res_2131624148 = 2131624148;
	 public final static int res_2131623988 = 2131623988;
	 public final static int res_2131623989 = 2131623989;
	 public final static int res_2131623990 = 2131623990;
	 public final static int res_2131623991 = 2131623991;
	 public final static int res_2131623992 = 2131623992;
	 public final static int res_2131623993 = 2131623993;
	 public final static int res_2131623994 = 2131623994;
	 public final static int res_2131623995 = 2131623995;
	 public final static int res_2131623996 = 2131623996;
	 public final static int res_2131623997 = 2131623997;
	 public final static int res_2131623998 = 2131623998;
	 public final static int res_2131624005 = 2131624005;
	 public final static int res_2131624009 = 2131624009;
	 public final static int res_2131624011 = 2131624011;
	 public final static int res_2131624013 = 2131624013;
	 public final static int res_2131624026 = 2131624026;
	 public final static int res_2131624027 = 2131624027;
	 public final static int res_2131624031 = 2131624031;
	 public final static int res_2131624032 = 2131624032;
	 public final static int res_2131624033 = 2131624033;
	 public final static int res_2131624034 = 2131624034;
	 public final static int res_2131624037 = 2131624037;
	 public final static int res_2131624041 = 2131624041;
	 public final static int res_2131624043 = 2131624043;
	 public final static int res_2131624048 = 2131624048;
	 public final static int res_2131624049 = 2131624049;
	 public final static int res_2131624200 = 2131624200;
	 public final static int res_2131624201 = 2131624201;
	 public final static int res_2131624202 = 2131624202;
	 public final static int res_2131624205 = 2131624205;
	 public final static int res_2131624207 = 2131624207;
	 public final static int res_2131624208 = 2131624208;
	 public final static int res_2131624215 = 2131624215;
	 public final static int res_2131624216 = 2131624216;
	 public final static int res_2131624221 = 2131624221;
	 public final static int res_2131624222 = 2131624222;
	 public final static int res_2131624230 = 2131624230;
	 public final static int res_2131624237 = 2131624237;
	 /**
	  * NavigationDrawerFragment passes res_drawer_open and then res_drawer_close when it builds
	  * the drawer toggle.
	  */
	 public final static int res_drawer_close = 2131624238;
	 public final static int res_drawer_open = 2131624239;
	 public final static int res_2131624240 = 2131624240;
	 public final static int res_2131624241 = 2131624241;
	 public final static int res_2131624243 = 2131624243;
	 public final static int res_2131624248 = 2131624248;
	 public final static int res_2131624251 = 2131624251;
	 public final static int res_2131624256 = 2131624256;
	 public final static int res_2131624257 = 2131624257;
	 public final static int res_2131624258 = 2131624258;
	 public final static int res_2131624260 = 2131624260;
	 public final static int res_2131624262 = 2131624262;
	 public final static int res_2131624263 = 2131624263;
	 public final static int res_2131624268 = 2131624268;
	 public final static int res_2131624149 = 2131624149;
	 public final static int res_2131624153 = 2131624153;
	 public final static int res_2131624154 = 2131624154;
	 public final static int res_2131624155 = 2131624155;
	 public final static int res_2131624156 = 2131624156;
	 public final static int res_2131624160 = 2131624160;
	 public final static int res_2131624170 = 2131624170;
	 public final static int res_2131624172 = 2131624172;
	 public final static int res_2131624173 = 2131624173;
	 public final static int res_2131624174 = 2131624174;
	 public final static int res_2131624176 = 2131624176;
	 public final static int res_2131624177 = 2131624177;
	 public final static int res_2131624179 = 2131624179;
	 public final static int res_2131624183 = 2131624183;
	 public final static int res_2131624184 = 2131624184;
	 public final static int res_2131624186 = 2131624186;
	 public final static int res_2131624188 = 2131624188;
	 public final static int res_2131624189 = 2131624189;
	 public final static int res_2131624192 = 2131624192;
	 public final static int res_2131624193 = 2131624193;
	 public final static int res_2131624194 = 2131624194;
	 public final static int res_2131624195 = 2131624195;
	 public final static int res_2131624196 = 2131624196;
	 public final static int res_2131624197 = 2131624197;
	 public final static int res_2131624198 = 2131624198;
	 public final static int res_2131624199 = 2131624199;
	 public final static int res_2131624050 = 2131624050;
	 public final static int res_2131624052 = 2131624052;
	 public final static int res_2131624053 = 2131624053;
	 public final static int res_2131624054 = 2131624054;
	 public final static int res_2131624056 = 2131624056;
	 public final static int res_2131624057 = 2131624057;
	 public final static int res_2131624058 = 2131624058;
	 public final static int res_2131624059 = 2131624059;
	 public final static int res_2131624064 = 2131624064;
	 public final static int res_2131624066 = 2131624066;
	 public final static int res_2131624067 = 2131624067;
	 public final static int res_2131624070 = 2131624070;
	 public final static int res_2131624071 = 2131624071;
	 public final static int res_2131624072 = 2131624072;
	 public final static int res_2131624074 = 2131624074;
	 public final static int res_2131624077 = 2131624077;
	 public final static int res_2131624078 = 2131624078;
	 public final static int res_2131624079 = 2131624079;
	 public final static int res_2131624080 = 2131624080;
	 public final static int res_2131624081 = 2131624081;
	 public final static int res_2131624082 = 2131624082;
	 public final static int res_2131624083 = 2131624083;
	 public final static int res_2131624084 = 2131624084;
	 public final static int res_2131624085 = 2131624085;
	 public final static int res_2131624086 = 2131624086;
	 public final static int res_2131624087 = 2131624087;
	 public final static int res_2131624271 = 2131624271;
	 public final static int res_2131624274 = 2131624274;
	 public final static int res_2131624276 = 2131624276;
	 public final static int res_2131624277 = 2131624277;
	 public final static int res_2131624279 = 2131624279;
	 public final static int res_2131624280 = 2131624280;
	 public final static int res_2131624281 = 2131624281;
	 public final static int res_2131624286 = 2131624286;
	 public final static int res_2131624290 = 2131624290;
	 public final static int res_2131624291 = 2131624291;
	 public final static int res_2131624293 = 2131624293;
	 public final static int res_2131624296 = 2131624296;
	 public final static int res_2131624303 = 2131624303;
	 public final static int res_2131624304 = 2131624304;
	 public final static int res_2131624305 = 2131624305;
	 public final static int res_2131624307 = 2131624307;
	 public final static int res_2131624308 = 2131624308;
	 public final static int res_2131624309 = 2131624309;
	 public final static int res_2131624310 = 2131624310;
	 public final static int res_2131624312 = 2131624312;
	 public final static int res_2131624333 = 2131624333;
	 /**
	  * These values are inlined at compile time, so edits here require recompiling every class
	  * that reads them.
	  */
	 public final static int res_2131624467 = 2131624467;
 }
