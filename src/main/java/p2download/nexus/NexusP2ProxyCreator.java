/*
 * Drives a repository manager's REST API through Hutool HTTP calls to create proxy repositories,
 * list all repositories and delete one by name. Each call builds its own Basic authorization
 * header from the fixed credentials and sends JSON assembled by string concatenation. Outcomes are
 * printed to standard output or standard error, and only the list query returns data. main creates
 * a fixed set of maven-format proxies one after another.
 */
package p2download.nexus;

import cn.hutool.core.codec.Base64;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class NexusP2ProxyCreator {

    /**
     * Base of the REST API; each method appends a path such as /v1/repositories/ to it.
     */
    private static final String NEXUS_URL = "http://127.0.0.1:8081/service/rest";
    /**
     * Endpoint for creating p2-format proxies, used only by createP2ProxyRepository.
     */
    private static final String REPO_MANAGER_API_PATH = "/v1/repositories/p2/proxy";
    private static final String USERNAME = "admin"; // 替换为您使用的用户名
    private static final String PASSWORD = "<PASSWORD>"; // 替换为您使用的密码
    
    
    /**
     * All calls share one try, so an exception thrown by any of them skips the repositories after
     * it; a non-2xx reply only prints an error and the next call still runs.
     */
    public static void main(String[] args) {
        try {
            createMavenProxyRepository("aliyun-eclipse", "https://maven.aliyun.com/repository/eclipse-plugin");
            createMavenProxyRepository("rcptt-releases", "https://repo.eclipse.org/content/repositories/rcptt-releases/");
            createMavenProxyRepository("rcptt-snapshots", "https://repo.eclipse.org/content/repositories/rcptt-snapshots/");
            createMavenProxyRepository("0110", "https://mvn.0110.be/releases");
            createMavenProxyRepository("cbi-releases", "https://repo.eclipse.org/content/repositories/cbi-releases/");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every JSON object element of the repository list; non-object elements are skipped,
     * and on a non-2xx status the error is printed and an empty list is returned.
     */
    public static List<JSONObject> quaryList() {
         // 从 Nexus 的 REST 接口查询所有仓库
    	
    	List<JSONObject> rs = new ArrayList<JSONObject>(); //返回对象
        // Basic scheme: the header value is Base64 of user:password, so the user part cannot
        // itself contain a colon.
        String authHeader = "Basic " + Base64.encode(USERNAME + ":" + PASSWORD);
        HttpResponse response = HttpRequest.get(NEXUS_URL + "/v1/repositories/")
                .header("Content-Type", "application/json")
                .header("Authorization", authHeader)
                .execute();
        
        // isOk accepts any status from 200 to 299 as success.
        if (response.isOk()) {        		
            final String body = response.body();
               
            // parseArray expects a JSON array body; any other JSON shape fails with an exception
            // rather than producing an empty list.
            JSONArray array = JSONUtil.parseArray(body);
            for (Object object : array) {
            		if (object instanceof JSONObject) {
            			JSONObject jsonObject = (JSONObject) object;
            			rs.add(jsonObject);
            		}
            }

        } else {
        	System.err.println("获取失败 " + response.getStatus() + ", Response: " + response.body());
        }
        return rs;

    }	
    
    /**
     * Deletes the repository of the given name whatever its format, appending the name directly to
     * the URL path.
     */
    private static void deleteP2(final String repositoryName) {
            String authHeader = "Basic " + Base64.encode(USERNAME + ":" + PASSWORD);
            HttpResponse response = HttpRequest.delete(NEXUS_URL + "/v1/repositories/" + repositoryName)
                    .header("Content-Type", "application/json")
                    .header("Authorization", authHeader)
                    .execute();

            if (response.isOk()) {
                System.out.println("库已删除 " + repositoryName + " ");
            } else {
                System.err.println("删除失败 " + response.getStatus() + ", Response: " + response.body());
            }
    }

    /**
     * Posts a p2 proxy definition with content type validation off and automatic blocking
     * disabled; repoName and remoteUrl are inserted into the JSON text exactly as given.
     */
    private static void createP2ProxyRepository(final String  repoName, final String  remoteUrl) {
            // Prepare the request JSON
            String authHeader = "Basic " + Base64.encode(USERNAME + ":" + PASSWORD);
            final String requestBody2 = "{\r\n  \"name\": \"" + repoName + "\",\r\n  \"online\": true,\r\n  \"storage\": {\r\n    \"blobStoreName\": \"default\",\r\n    \"strictContentTypeValidation\": true\r\n  },\r\n  \"cleanup\": {\r\n    \"policyNames\": [\r\n      \"string\"\r\n    ]\r\n  },\r\n  \"proxy\": {\r\n    \"remoteUrl\": \"" + remoteUrl + "\",\r\n    \"contentMaxAge\": 1440,\r\n    \"metadataMaxAge\": 1440\r\n  },\r\n  \"negativeCache\": {\r\n    \"enabled\": true,\r\n    \"timeToLive\": 1440\r\n  },\r\n  \"routingRule\": null,\r\n  \"replication\": {\r\n    \"preemptivePullEnabled\": false,\r\n    \"assetPathRegex\": null\r\n  }\r\n}";

            final String requestBody = "{\r\n"
            		+ "  \"name\": \"" + repoName + "\",\r\n"
            		+ "  \"online\": true,\r\n"
            		+ "  \"storage\": {\r\n"
            		+ "    \"blobStoreName\": \"default\",\r\n"
            		+ "    \"strictContentTypeValidation\": false\r\n"
            		+ "  },\r\n"
            		+ "  \"proxy\": {\r\n"
            		+ "    \"remoteUrl\": \""+remoteUrl+"\",\r\n"
            		+ "    \"contentMaxAge\": 1440,\r\n"
            		+ "    \"metadataMaxAge\": 1440\r\n"
            		+ "  },\r\n"
            		+ "  \"negativeCache\": {\r\n"
            		+ "    \"enabled\": true,\r\n"
            		+ "    \"timeToLive\": 1440\r\n"
            		+ "  },\r\n"
            		+ "  \"httpClient\": {\r\n"
            		+ "    \"blocked\": false,\r\n"
            		+ "    \"autoBlock\": false\r\n"
            		+ "  },\r\n"
            		+ "  \"routingRule\": null,\r\n"
            		+ "  \"format\": \"p2\",\r\n"
            		+ "  \"type\": \"proxy\"\r\n"
            		+ "}";
            // Sent as a POST with a JSON content type and the Basic header; the body is the
            // requestBody string.
            HttpResponse response = HttpRequest.post(NEXUS_URL + REPO_MANAGER_API_PATH)
                    .header("Content-Type", "application/json")
                    .header("Authorization", authHeader)
                    .body(requestBody)
                    .execute();
            
            if (response.isOk()) {
                System.out.println("Repository " + repoName + " created successfully.");
            } else {
                System.err.println("Failed to create repository " + repoName + ". Status code: " + response.getStatus() + ", Response: " + response.body());
            }
    }
    
    //创建maven仓库
    public static void createMavenProxyRepository(final String  repoName, final String  remoteUrl) throws Exception {

            // Only repoName and remoteUrl vary between calls; strict content validation, automatic
            // blocking, zero retries, the MIXED version policy and the STRICT layout are the same
            // for every repository created.
            String authHeader = "Basic " + Base64.encode(USERNAME + ":" + PASSWORD);
            final String requestBody = "{\r\n"
            		+ "  \"name\": \""+repoName+"\",\r\n"
            		+ "  \"online\": true,\r\n"
            		+ "  \"storage\": {\r\n"
            		+ "    \"blobStoreName\": \"default\",\r\n"
            		+ "    \"strictContentTypeValidation\": true\r\n"
            		+ "  },\r\n"
            		+ "  \"proxy\": {\r\n"
            		+ "    \"remoteUrl\": \""+remoteUrl+"\",\r\n"
            		+ "    \"contentMaxAge\": 1440,\r\n"
            		+ "    \"metadataMaxAge\": 1440\r\n"
            		+ "  },\r\n"
            		+ "  \"negativeCache\": {\r\n"
            		+ "    \"enabled\": true,\r\n"
            		+ "    \"timeToLive\": 1440\r\n"
            		+ "  },\r\n"
            		+ "  \"httpClient\": {\r\n"
            		+ "    \"blocked\": false,\r\n"
            		+ "    \"autoBlock\": true,\r\n"
            		+ "    \"connection\": {\r\n"
            		+ "      \"retries\": 0,\r\n"
            		+ "      \"timeout\": 60,\r\n"
            		+ "      \"enableCircularRedirects\": false,\r\n"
            		+ "      \"enableCookies\": false,\r\n"
            		+ "      \"useTrustStore\": false\r\n"
            		+ "    }\r\n"
            		+ "  },\r\n"
            		+ "  \"maven\": {\r\n"
            		+ "    \"versionPolicy\": \"MIXED\",\r\n"
            		+ "    \"layoutPolicy\": \"STRICT\",\r\n"
            		+ "    \"contentDisposition\": \"ATTACHMENT\"\r\n"
            		+ "  }\r\n"
            		+ "}";
            
            
            // Goes to the maven proxy endpoint, not to REPO_MANAGER_API_PATH, which is the p2 one.
            HttpResponse response = HttpRequest.post(NEXUS_URL + "/v1/repositories/maven/proxy")
            		.header("Content-Type", "application/json")
                    .header("Authorization", authHeader)
                    .body(requestBody)
                    .execute();
            
            // The whole request JSON is printed before the status check, whether creation succeeds
            // or not.
            System.out.println(requestBody);
            // A failed creation is only printed and nothing is thrown, so main goes on to the next
            // repository.
            if (response.isOk()) {
                System.out.println("Repository " + repoName + " created successfully.");
            } else {
                System.err.println("Failed to create repository " + repoName + ". Status code: " + response.getStatus() + ", Response: " + response.body());
            }


    }

    
}
