package wfr.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Representa a lista de traduções para o usuário estar utilizando sua
 * aplicação em diversos idiomas. As traduções são carregadas de arquivos XML.
 * <p>
 * As traduções são carregadas do banco de dados também, se as tabelas corretas
 * existirem e o sistema for reloadable.
 */
public class ApplicationResources implements Serializable { 
    
    
    private String BASE_LANGUAGE;
    
    /**
     * Indica a linguagem base do sistema.
     */
    private void defineBaseLanguage() {
        BASE_LANGUAGE = system.getProperty(ComponentProperty.IDIOMA_BASE);
        if (BASE_LANGUAGE.trim().length() == 0) {
            BASE_LANGUAGE = Resources.DEFAULT_LOCALE.toString();
        }
    }
   
    /**
     * A seqüência de linguagens cadastradas, por tabela.
     */
    private class ApplicationResourcesLanguage {
        String lang;
        Long code;
        String name;

        /**
         * Cria uma associação para uma tabela e respectiva linguagem.
         * @param code O código da tabela.
         * @param name O nome do idioma.
         * @param lang O id do idioma.
         */
        ApplicationResourcesLanguage(Long code, String name, String lang) {
            super();
            this.code = code;
            this.name = name;
            this.lang = lang;
        }

        /**
         * Chama <code>this(code, null, lang)</code>;
         */
        ApplicationResourcesLanguage(Long code, String lang) {
            this(code, null, lang);
        }

       
    }

    private static final long serialVersionUID = -7363217491942147645L;

    private static final String LANGUAGES_QUERY = "";
    private WFRSystem system;
    private String translationsFilePath;
    /**
     * Mapa da linguagem de origem para o idioma de destino e, dentro deste,
     * do texto original para a sua tradução.
     */
    private Map<String, Map<String, Map<String, String>>> translationsLanguage = 
            Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, String>>>());
    
    /**
     * Instância de Logger a ser utilizada para emitir mensagens de log pela classe.
     */
    private static Logger logger = Logger.getLogger(ApplicationResources.class);
    private DBConnection connection;
    
    private static final String TRANSLATIONS_QUERY = "";
            
    
    
    /**
     * Determina se o sistema vai fazer as traduções do banco ou não.
     */
    private boolean isDBTranslationActivated = true;
    
    /**
     * Lista de códigos de linguagens traduzidas pelo translator do banco de dados.
     */
    private List<String> translatedLangList = new ArrayList<String>();

    
    /**
     * Carrega as traduções dos arquivos XML da pasta de classes e, se o sistema
     * for reloadable, as traduções do banco de dados; caso contrário, as do
     * arquivo de traduções do sistema.
     */
    private void create() throws Exception {
        String remoteFilePathReduced = Functions.classFolder() + a.a("");
        translationsFilePath = remoteFilePathReduced +   a.a("") +  system.getCode().toLowerCase() + a.a("");
        Document document = null;
        
        if ((document = Functions.parseXML(Functions.classFolder() + a.a(""), null, false)) != null) {
            Element root = document.getRootElement();
            List languages = root.getChildren(a.a(""));
            for (Iterator l = languages.iterator(); l.hasNext();) {
                Element language = (Element)l.next();
                
                if (language != null) {
                    String langName = language.getAttributeValue(a.a(""));
                    
                    if (!translationsLanguage.containsKey(langName)) {
                        translationsLanguage.put(langName, new HashMap<String, Map<String, String>>());
                    }
                    
                    List translations = null;
                    
                    if ((translations = language.getChildren(a.a(""))) != null && translations.size() > 0) {
                        for (Iterator t = translations.iterator(); t.hasNext();) {
                            Element translation = (Element)t.next();

                            createFromXML(langName, translation);                        
                        }
                    }
                }                
            }                        
        }
        
        try{
            if ((document = Functions.parseXML(remoteFilePathReduced + a.a(""), null, false)) != null) {
                Element root = document.getRootElement();
                List languages = root.getChildren(a.a(""));
                for (Iterator l = languages.iterator(); l.hasNext();) {
                    Element language = (Element)l.next();

                    if (language != null) {
                        String langName = language.getAttributeValue(a.a(""));

                        if (!translationsLanguage.containsKey(langName)) {
                            translationsLanguage.put(langName, new HashMap<String, Map<String, String>>());
                        }

                        List translations = null;

                        if ((translations = language.getChildren(a.a(""))) != null && translations.size() > 0) {
                            for (Iterator t = translations.iterator(); t.hasNext();) {
                                Element translation = (Element)t.next();
                                createFromXML(langName, translation);                        
                            }
                        }
                    }                
                }                        
            }
        } catch(FileNotFoundException fnfe){
            
        }
                
        if (system.isReloadable()) {
            if(isDBTranslationActivated) {
                //Carrega as linguagens traduzidas na base de dados para dentro de translatedLangList.
                ResultSet languagesRS = null;
                try {
                    StringBuilder translatedLanguagesSQL = new StringBuilder();
                    translatedLanguagesSQL.append(a.a(""));
                    translatedLanguagesSQL.append(a.a(""));
                    translatedLanguagesSQL.append(a.a(""));
                    languagesRS = connection.getResultSetParameterized(translatedLanguagesSQL.toString(), BASE_LANGUAGE);
                    while (languagesRS.next()) {
                        translatedLangList.add(languagesRS.getString(a.a("")));
                    }
                } finally {
                    DBConnection.close(languagesRS);
                }
                
                ResultSet rs = null;
                try {
                    if (!translationsLanguage.containsKey(BASE_LANGUAGE)) {
                        translationsLanguage.put(BASE_LANGUAGE, new HashMap<String, Map<String, String>>());
                    }
    
                    rs = connection.getResultSetParameterized(LANGUAGES_QUERY, BASE_LANGUAGE);
                
                    while (rs.next()) {
                        Long tableCode = rs.getLong(a.a(""));
                        String description = rs.getString(a.a(""));
                        String lang = rs.getString(a.a(""));
                        ApplicationResourcesLanguage x = new ApplicationResourcesLanguage(tableCode, description, lang);
                    
                        if (!translationsLanguage.get(BASE_LANGUAGE).containsKey(lang)) {
                            translationsLanguage.get(BASE_LANGUAGE).put(lang, new HashMap<String, String>());
                        }
                    
                        createFromDB(x);
                    }
                } finally {
                    DBConnection.close(rs);
                }
            }
        } else {
            try {
                if ((document = Functions.parseXML(translationsFilePath, null, false)) != null) {
                    Element root = document.getRootElement();
                    List languages = root.getChildren(a.a(""));
                    for (Iterator l = languages.iterator(); l.hasNext();) {
                        Element language = (Element)l.next();
                    
                        if (language != null) {
                            String langName = language.getAttributeValue(a.a(""));
                        
                            if (!translationsLanguage.containsKey(langName)) {
                                translationsLanguage.put(langName, new HashMap<String, Map<String, String>>());
                            }
                        
                            List translations = null;
                        
                            if ((translations = language.getChildren(a.a(""))) != null && translations.size() > 0) {
                                for (Iterator t = translations.iterator(); t.hasNext();) {
                                    Element translation = (Element)t.next();

                                    createFromXML(langName, translation);                        
                                }
                            }
                        }                
                    }                        
                }
            } catch (FileNotFoundException fnfe) {
                logger.info("", system.getCode(), a.a(""), fnfe);
            }                                    
        }
    }
    

    /**
     * Retorna o caminho do XML de traduções.
     * @return O caminho do XML de traduções.
     */
    public String getTranslationsFilePath() {
        return translationsFilePath;
    }
    
    
    /**
     * Retorna o mapa de linguagens do sistema.
     * @return O mapa de linguagens do sistema.
     */
    public Map<String, Map<String, Map<String, String>>> getTranslationsLanguage() {
        return translationsLanguage;
    }

    /**
     * Traduz um texto de uma linguagem para outra. Caso não seja possível
     * traduzir, retorna o texto recebido.
     * @param text O texto original a ser traduzido.
     * @param language A linguagem original do texto.
     * @param otherLanguage A linguagem a ser traduzida.
     * @return O texto traduzido.
     */
    public String translate(String text, String language, String otherLanguage) {
        if (language == null || language.length() == 0) {
            language = getBaseLanguage();
        }
        
        
        if (language.equals(otherLanguage)) {
            return text;
        }
        
        String result = text;
                
        if (translationsLanguage.containsKey(language) && translationsLanguage.get(language).containsKey(otherLanguage) &&
                translationsLanguage.get(language).get(otherLanguage).containsKey(text)) {
            
            if ((result = translationsLanguage.get(language).get(otherLanguage).get(text)) == null || result.length() == 0) { // pra não ficar branco quando ainda não tem tradução para o texto
                result = text;
            }
        } 
        return result;
    }


    /**
     * Cria o objeto criando a lista das traduções do sistema, obtidas dos
     * arquivos XML e do banco de dados, se este possuir as tabelas corretas.
     */
    public ApplicationResources(WFRSystem system, DBConnection connection) throws Exception {
        this.system = system;
        this.connection = connection;
        
        
        defineBaseLanguage();
        
        //Determina se vai ser feita a tradução do DB ou não.
        isDBTranslationActivated = Functions.tableExists(a.a(""), connection) && 
                Functions.tableExists(a.a(""), connection) && 
                Functions.tableExists(a.a(""), connection);
        create();
    }   

    /**
     * Carrega as traduções do banco de dados para uma dada linguagem, passada esta em
     * forma de objeto.
     * @param lang A tabela e linguagem da tabela correspondente.
     */
    private void createFromDB(ApplicationResourcesLanguage lang) throws Exception {
        Map languageMap = translationsLanguage.get(BASE_LANGUAGE).get(lang.lang);
        ResultSet rs = null;
        try {
            rs = connection.getResultSetParameterized(TRANSLATIONS_QUERY, lang.code);
            
            while (rs.next()) {
                String key = rs.getString(a.a(""));
                String value = rs.getString(a.a(""));
                languageMap.put(key, value);
            }
        } finally {
            DBConnection.close(rs);
        }        
        
    }

    public boolean isDBTranslationActivated() {
        return isDBTranslationActivated;
    }
    

    /**
     * Carrega as traduções dadas pelos itens de um elemento, para uma linguagem
     * definida pelo elemento pai e que contém uma dada chave.
     * @param langName A linguagem de origem das traduções.
     * @param element O elemento de onde está sendo criada a tradução.
     */
   private void createFromXML(String langName, Element element) throws Exception {
        if (element != null) {                            
            String groupKey = element.getAttributeValue(a.a(""));
            List items = null;
            if ((items = element.getChildren(a.a(""))) != null && items.size() > 0) {                
                for (Iterator it = items.iterator(); it.hasNext();) {
                    Element item = (Element)it.next();
                    String itemKey = item.getAttributeValue(a.a(""));
                    String itemValue = item.getValue();
                    
                    if (!translationsLanguage.get(langName).containsKey(itemKey)) {
                        translationsLanguage.get(langName).put(itemKey, new HashMap<String, String>());
                    }
                    
                    translationsLanguage.get(langName).get(itemKey).put(groupKey, itemValue);
                }
            }
        }
    }
   
   /**
    * Gera o xml de traduções a partir do banco de dados e o salva na pasta de fontes
    * e na pasta de classes, ou na pasta informada.
    * @param startFolder a pasta de destino; se vazia, é usada a pasta de classes.
    * @param connection a conexão a ser usada; se nula, é mantida a conexão atual.
    * @throws Exception caso falhe.
    */
   public void generateTranslationsFile(String startFolder, DBConnection connection) throws Exception{
       if(system.isReloadable() && isDBTranslationActivated){
           if(connection != null){
               this.connection = connection;
           }
           
           ResultSet rs = null;
           List languages = new ArrayList();
           try{
               StringBuilder translatedLanguagesSQL = new StringBuilder();
               translatedLanguagesSQL.append(a.a(""));
               translatedLanguagesSQL.append(a.a(""));
               translatedLanguagesSQL.append(a.a(""));
               
               rs = this.connection.getResultSetParameterized(translatedLanguagesSQL.toString(), BASE_LANGUAGE);
               
               while(rs.next()){
                   long langCode = rs.getLong(a.a(""));
                   String langName = rs.getString(a.a(""));
                   ApplicationResourcesLanguage langobj = new ApplicationResourcesLanguage(langCode, langName);
                   
                   languages.add(langobj);
               }
           } finally {
               DBConnection.close(rs);
           }

           StringBuffer xml = new StringBuffer();
           xml.append(a.a("")).append(wfr.util.Settings.CHARSET).append(a.a(""));           
           xml.append(a.a(""));
           
           xml.append(ident(1)).append(a.a("")).append(BASE_LANGUAGE).append(a.a(""));
           
           ResultSet rsKeyTranslation = null;
            try{
                rsKeyTranslation = this.connection.getResultSetParameterized(a.a(""));
                
                while(rsKeyTranslation.next()){
                    long translationCode = rsKeyTranslation.getLong(a.a(""));
                    String key = rsKeyTranslation.getString(a.a(""));
                    key = Functions.stringToXMLString(key);
                    
                    xml.append(ident(2)).append(a.a("")).append(key).append(a.a(""));
                    for(Iterator it = languages.iterator(); it.hasNext();){
                        ApplicationResourcesLanguage language = (ApplicationResourcesLanguage) it.next();
                        ResultSet rsValues = null;
                        try{
                            StringBuilder baseQuery = new StringBuilder();
                            baseQuery.append(a.a(""));
                            baseQuery.append(a.a(""));
                            rsValues = this.connection.getResultSetParameterized(baseQuery.toString(), translationCode, language.code);
                            while(rsValues.next()){
                                String translatedText = rsValues.getString(a.a(""));
                                translatedText = Functions.stringToXMLString(translatedText);
                                xml.append(ident(3)).append(a.a("")).append(language.lang).append(a.a("")).append(translatedText).append(a.a(""));
                            }
                        }finally{
                            DBConnection.close(rsValues);
                        }
                    }
                    xml.append(ident(2)).append(a.a(""));
                }
            }finally{
                DBConnection.close(rsKeyTranslation);
            }
            
           xml.append(ident(1)).append(a.a(""));
           xml.append(a.a(""));
           
           String separator = File.separator;
           String path = a.a("") + separator + a.a(""); 
           path += separator + a.a("") + separator + a.a("");
           path += system.getCode().toLowerCase() + separator;
           
           String folderSource = Functions.rulesSourceFolder() + separator + path;
           String folderTarget = Functions.classFolder() + separator + path;
           
           if(startFolder != null && startFolder.trim().length() > 0){
               folderTarget = startFolder + separator + path;
           }          
          
           Functions.saveBytesToFile(xml, folderSource + a.a(""));
           Functions.saveBytesToFile(xml, folderTarget + a.a(""));
       }
   }

    /**
     * Gera o XML de traduções com a conexão atual e nas pastas padrão.
     * @throws Exception Caso não consiga gerar o XML de traduções
     */
    public void generateTranslationsFile() throws Exception {
        this.generateTranslationsFile(null, null);
    }
   
    /**
     * Retorna a indentação do xml para o nível informado.
     */
    private String ident(int times){
        String result = "";
        for (int i = times * 2; i > 0; i--) {
            result += a.a("");
        }

        return result;
    }

    public String getBaseLanguage() {
        return BASE_LANGUAGE;
    }

    /**
     * Método auxiliar para determinar a lista de idiomas da base de dados que foram traduzidas.
     * @return A lista de idiomas traduzidos.
     */
    public List<String> getTranslatedLangList() {
        return translatedLangList;
    }
   
}
