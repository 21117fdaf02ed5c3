/*
 * Registers the core saga beans: JDBC-backed saga and correlation repositories on the
 * application's DataSource, a SagaHandler, and a ReceiveEndpointRegistrar. The SagaHandler's
 * semantic-lock flag comes from SagaProperties. The Kafka configuration is ordered after this one
 * and takes these beans by type.
 */
package weldedor.autoconfigure.saga;

import weldedor.saga.core.annotation.ReceiveEndpointRegistrar;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.repository.CorrelationRepository;
import weldedor.saga.core.saga.repository.JdbcTemplateCorrelationRepository;
import weldedor.saga.core.saga.repository.JdbcTemplateSagaRepository;
import weldedor.saga.core.saga.repository.SagaRepository;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * With bean-method proxying off, beans get their dependencies only through method parameters, and
 * none of these methods calls another.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({SagaProperties.class})
public class SagaConfiguration {

    /**
     * JDBC-backed saga repository on the given data source.
     */
    @Bean
    public SagaRepository sagaRepository(@Autowired DataSource dataSource) {
        return new JdbcTemplateSagaRepository(dataSource);
    }

    @Bean
    public SagaHandler sagaHandler(SagaProperties sagaProperties) {
        SagaHandler sagaHandler = new SagaHandler();
        // Bound from devon.saga.use-semanticlock; the property class defaults it to false, so the
        // handler runs without semantic locking unless that key is set.
        sagaHandler.setUseSemanticLock(sagaProperties.isUseSemanticlock());
        return sagaHandler;
    }

    /**
     * JDBC-backed correlation repository on the given data source.
     */
    @Bean(name = "correlationRepository")
    public CorrelationRepository correlationRepository(DataSource dataSource) {
        return new JdbcTemplateCorrelationRepository(dataSource);
    }

    @Bean
    public ReceiveEndpointRegistrar receiveEndpointRegistrar() {
        return new ReceiveEndpointRegistrar();
    }

}
