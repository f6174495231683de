package ru.vellalor.krug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadsTest extends AppCase {
    private String download(String url, String name) {
        host.post("{type:'download',id:'d1',url:'" + url + "',name:'" + name + "'}");
        return take("krug-download").toString();
    }

    @Test
    public void savesTheFileIntoThePickedDocument() throws Exception {
        File target = new File(host.files, "Отчёт.txt");
        target.delete();
        assertEquals("[window.dispatchEvent(new CustomEvent('krug-download',{detail:{id:\"d1\",status:\"saved\"}}))]",
                download("https://vellalor.ru/media/" + FILE, "Отчёт.txt"));
        assertEquals("Файл из Круга", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void reportsOffRuleUrlsCancelledPickersAndRefusals() {
        String error = "status:\"error\"";
        host.events.clear();
        for (String url : new String[] {"https://vellalor.ru/media/" + FILE + "/x", "https://vellalor.ru:8443/media/" + FILE,
                "https://krug.example/media/" + FILE, "http://vellalor.ru/media/" + FILE, "https://u@vellalor.ru/media/" + FILE}) {
            host.post("{type:'download',id:'d1',url:'" + url + "',name:'a'}");
        }
        assertFalse(saw("dialog"));
        assertEquals(5, take("krug-download").stream().filter(script -> script.contains(error)).count());
        assertTrue(download("https://vellalor.ru/media/0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5e", "a").contains(error));
        signIn("unknown");
        assertTrue(download("https://vellalor.ru/media/" + FILE, "a").contains(error));
        host.agree = false;
        assertTrue(download("https://vellalor.ru/media/" + FILE, "a").contains("status:\"cancelled\""));
    }

    @Test
    public void cleansTheFileName() {
        host.agree = false;
        for (String name : new String[] {"a/b:c*?\\u0007.txt", "  ", "я".repeat(200)}) {
            host.post("{type:'download',id:'d1',url:'https://vellalor.ru/media/" + FILE + "',name:'" + name + "'}");
        }
        assertSaw("CREATE_DOCUMENT \"a_b_c___.txt\" refused");
        assertSaw("CREATE_DOCUMENT \"Файл\" refused");
        assertSaw("CREATE_DOCUMENT \"" + "я".repeat(160) + "\" refused");
    }
}
